package JalraTor;

/**
 * Sequence element (tag 48) holding a header followed by a byte-array body, in that order for both
 * decoding and encoding.
 */
class Pkcs8EncryptedPrivateKeyInfo extends BerElement {
	
  EmptyExtension header = new EmptyExtension();
  ByteArrayElement body = new ByteArrayElement();
	
  public Pkcs8EncryptedPrivateKeyInfo() {
    expectedTag = 48;
  }  

  /**
   * Returns the position reached so far; when a part is unfinished, decoding stops there so it can
   * be resumed.
   */
  @Override
  protected int decodeContent(byte[] data, int offset) {
    int count;
    
    count = header.decodeFrom(data, offset);
    if (!header.finished) {
    	return count;
    }

    // The body starts at the offset where the header ended.
    count = body.decodeFrom(data, count);
    if (!body.finished) {
    	return count;
    }

    return skipEndOfContents(data, count);
  }
  
  @Override
  public void encodeTo(DerWriter writer) throws ProtocolException {
	
    // The content is written to a temporary writer first; the tag is written after the body so
    // writeTag can use the final content.
    DerWriter temp = new DerWriter();
    header.encodeTo(temp);
    body.encodeTo(temp);

    temp.wrap(expectedTag);
    writer.write(temp.toByteArray());
  }
  
}
