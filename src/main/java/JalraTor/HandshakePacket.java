/*
 * Handshake-level packet. Writing puts out its header, then encrypts the payload with the
 * context's encryption keys. Reading takes in the header, derives handshake keys, then decrypts
 * the payload. offset records the bytes each pass covered.
 */
package JalraTor;

/**
 * Handshake packet.
 */
class HandshakePacket extends ProtocolHeader {

  public HandshakePacket () {
    flags = 224;
  }

  @Override
  public int getSize () {
    return 1;
  }

  @Override
  public void writeTo (VarIntBuffer buf, PacketContext ctx) {
    int posBegin = buf.getPosition ();
    writeTo (buf);
    encryptPayload (buf, posBegin, ctx.getEncryptionKeys ());
    offset = buf.getPosition () - posBegin;
  }

  @Override
  public void readFrom (VarIntBuffer buf, PacketContext ctx) {
    int posBegin = buf.getPosition ();
    readFrom (buf);
    // Keys are computed after the header is read and before parsePayload, which needs the
    // resulting decryption keys; any failure is rethrown as a ProtocolException.
    try {
      ctx.computeHandshakeKeys ();
    }
    catch (Exception e) {
      throw new ProtocolException ("Failed to compute handshake keys: " + ProtocolException.describe (e));
    }
    parsePayload (buf, posBegin, ctx.getDecryptionKeys ());
    offset = buf.getPosition () - posBegin;
  }

  @Override
  public String toString () {
    StringBuilder sb = new StringBuilder ();
    sb.append ("[HANDSHAKE  ] ");
    appendTo (sb);
    sb.append (", PkNum(" + numericValue + ")");
    appendItems (sb);
    return sb.toString ();
  }
}
