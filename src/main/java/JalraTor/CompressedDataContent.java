package JalraTor;

class CompressedDataContent
    extends ByteArrayElement {
  ByteArrayWriter dataStream = null;
  int totalBytesCopied = 0;
  /**
   * -1 from readLength marks an indefinite length.
   */
  private long bufLength = -2; // -2 means not set yet.
  private long readBytes = 0; // bytes read so far.

  public CompressedDataContent(ByteArrayWriter buff) {
    super();
    expectedTag = 4;
    this.dataStream = buff;
    totalBytesCopied = 0;
  }

  @Override
  public int decodeFrom(byte[] data, int offset) throws ProtocolException {
    int offsetEnd = offset;

    // A finished element consumes nothing more.
    if (finished) {
      return offsetEnd;
    }

    Asn1Parser parser = new Asn1Parser(data, offset);

    // If the header cannot be read yet, the original offset is returned and bufLength stays -2, so
    // the next call starts over.
    if (bufLength == -2) {
      try {
        parser.readTag();
        bufLength = parser.readLength();
      }
      catch (Exception e) {
        return offset;
      }
    }

    if (bufLength == -1) {
      // This is indefinite length
      // If buffer contains all the bytes, return.
      // Otherwise, copy part and return offset.
      while (!parser.atEndOfContents()) {
        try {
          offset = parser.position();
          byte[] bytes = parser.readElement();
          totalBytesCopied += bytes.length;
          dataStream.write(bytes, 0, bytes.length);
        }
        catch (Exception e) {
          // On failure, the offset returned is the start of the element that failed, so that
          // element is read again on the next call.
          return offset;
        }
      }

      finished = true;
      offset = parser.position();

      // Assume 2 octets remaining after the actual content
      offsetEnd = offset + 2;
    }
    else {
      // This is definite length

      while (readBytes < bufLength) {
        try {
          offset = parser.position();
          byte[] bytes = parser.readElement();
          // readBytes counts encoded bytes including headers, while totalBytesCopied counts only
          // content bytes.
          int consumedBytes = parser.position() - offset;
          readBytes += consumedBytes;
          totalBytesCopied += bytes.length;
          dataStream.write(bytes, 0, bytes.length);
        }
        catch (Exception e) {
          return offset;
        }
      }

      finished = true;
      offsetEnd = parser.position();
    }

    return offsetEnd;
  }

  /**
   * Encoding is not supported.
   *
   * @param buff The DerWriter buffer provided to copy data from this class.
   * @throws ProtocolException ProtocolException
   */
  @Override
  public void encodeTo(DerWriter buff) throws
      ProtocolException {
    throw new ProtocolException(702,
        "CompressedDataContent.append() is not supported.");
  }
}
