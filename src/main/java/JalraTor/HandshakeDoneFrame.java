/*
 * Frame with no payload, whose type field and whole encoding are the single varint 30.
 */
package JalraTor;

class HandshakeDoneFrame extends QuicFrame {

    public HandshakeDoneFrame() {
        type = 30;
    }

    @Override
    public void writeTo(VarIntBuffer writer) {
        writer.writeVarInt(30);
    }

    @Override
    public String toString() {
        return "HANDSHAKE_DONE: ";
    }
}
