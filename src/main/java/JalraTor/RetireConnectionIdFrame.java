/*
 * Represents a frame of type 25 that carries one connection id as a variable-length integer;
 * readFrom reads only that integer, while writeTo writes the type byte first.
 */
package JalraTor;

class RetireConnectionIdFrame extends QuicFrame {
    
    public long connId;
    
    
    public RetireConnectionIdFrame() {
        type = 25;
    }

    @Override
    public void readFrom(VarIntBuffer buf) {
        connId = buf.readVarInt();
    }

    @Override
    public void writeTo(VarIntBuffer buf) {
        buf.writeByte(25);
        buf.writeVarInt(connId);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RETIRE_CONN_ID: ");
        sb.append("(PkNum: ").append(connId).append(")");
        return sb.toString();
    }
    
    
}
