/*
 * Holds an X.500 name both as an RDN sequence and as the raw bytes it was decoded from, so
 * encoding can replay those bytes.
 */
package JalraTor;

class X500Name extends BerElement {
  byte [] bytes = null;
  RdnSequence rdnSequence = new RdnSequence();

  X500Name() {}

  @Override
  public void encodeTo(DerWriter writer) throws ProtocolException {
    // A fully decoded byte buffer is written out verbatim; until then, encoding falls back to the
    // RDN sequence.
    if (bytes != null) {
      writer.write(bytes);
    } else {
      rdnSequence.encodeTo(writer);
    }
  }

  @Override
  public int decodeFrom(byte [] bytes, int offset) throws ProtocolException {
    // Once finished, further calls consume nothing and return the offset unchanged.
    if (finished) return offset;

    int myOffset = offset;
    int myEndPosition = rdnSequence.decodeFrom(bytes, offset);

    // Input may arrive across calls, and each call appends the span the RDN sequence consumed. For
    // example, spans of 10 and then 6 bytes give a 16-byte buffer.
    if (this.bytes == null) {
      this.bytes = ByteUtil.copyRange(bytes, myOffset, myEndPosition - myOffset);
    } else {
      byte [] newBytes = new byte[this.bytes.length + (myEndPosition - myOffset)];

      MapUtil.arrayCopy(this.bytes, 0, newBytes, 0, this.bytes.length);
      MapUtil.arrayCopy(bytes, myOffset, newBytes, this.bytes.length, myEndPosition - myOffset);

      this.bytes = newBytes;
    }

    finished = rdnSequence.finished;

    return myEndPosition;
  }
}
