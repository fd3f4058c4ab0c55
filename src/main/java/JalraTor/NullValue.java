/*
 * Encodes and decodes the ASN.1 NULL value, which is a tag with no content.
 */
package JalraTor;

class NullValue extends BerElement {
  public NullValue() {
    super();
    // ASN.1 NULL tag
    this.expectedTag = 5;
  }

  public void encodeTo(DerWriter dw) throws ProtocolException {
    // Only the tag is written, since NULL carries no content bytes.
    dw.wrap(this.expectedTag);
  }

  /**
   * Any non-zero content length is rejected. The offset comes back unchanged because no content
   * bytes are consumed.
   */
  protected int decodeContent(byte[] data, int off) {
    if (this.contentLength != 0) {
      throw new ProtocolException(446,
          "Error decoding: malformed NULL.");
    }
    return off;
  }
}
