/*
 * Type-1 frame with no payload, written as the single variable-length integer 1.
 */
package JalraTor;

class PingFrame extends QuicFrame {
	
	public PingFrame() {
		super();
		this.type = 1;
	}
	
	@Override
	public void writeTo(VarIntBuffer buffer) {
		buffer.writeVarInt(1);
	}
	
	@Override
	public String toString() { 
		return "PING:";
	}
	
}
