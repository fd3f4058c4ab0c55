/*
 * Encodes and decodes a BER element whose content is one inner element held in nextBlock, under an
 * outer tag that defaults to 0xA0. encodeTo writes the inner element into its own DerWriter and
 * wraps those bytes with the outer tag. decodeFrom and processWith first read the outer header
 * through the superclass and then the inner element. They skip the end-of-contents marker only
 * once the inner element reports finished, so a partial buffer leaves the chain resumable.
 */
package JalraTor;

class BerChainElement extends BerElement {
  
  BerElement nextBlock;

  public BerChainElement() {
    super();
    nextBlock = null;
    expectedTag = 0xA0;    
  }

  public BerChainElement(int tag) {
    super();
    nextBlock = null;
    expectedTag = tag;
  }


  @Override
  public void encodeTo(DerWriter writer) throws ProtocolException {
    DerWriter childWriter = new DerWriter();
    // nextBlock must be set before encoding, because the inner bytes are produced first and only
    // then wrapped with expectedTag.
    nextBlock.encodeTo(childWriter);
    childWriter.wrap(expectedTag);
    writer.write(childWriter.toByteArray());
  }

  @Override
  protected int decodeContent(byte[] stream, int offset) {
    return offset;
  }

  @Override
  public int decodeFrom(byte[] stream, int offset) throws ProtocolException {
    // Once finished, later calls consume nothing and return the offset they were given.
    if (finished) return offset;
    int newOffset = super.decodeFrom(stream, offset);
    // The default inner element takes any tag and adopts the one it reads.
    if (nextBlock == null) {
      nextBlock = new BerElement();
      nextBlock.setValidateTag(false);
    }
    newOffset = nextBlock.decodeFrom(stream, newOffset);
    // The inner element ran out of input, so the offset so far is returned and the end-of-contents
    // marker is left for a later call.
    if (!nextBlock.finished) return newOffset;
    nextBlock.adoptActualTag();
    return skipEndOfContents(stream, newOffset);
  }

  public int processWith(byte[] stream, int offset, BerElement workBlock) throws ProtocolException {
    int newOffset = super.decodeFrom(stream, offset);
    // The caller's workBlock is used only on the first call; on later calls the element already
    // held in nextBlock keeps being decoded.
    if (nextBlock == null) nextBlock = workBlock;
    if (!nextBlock.finished) {
      newOffset = nextBlock.decodeFrom(stream, newOffset);
      if (!nextBlock.finished) return newOffset;
    }
    return skipEndOfContents(stream, newOffset);
  }

}
