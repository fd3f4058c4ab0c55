package JalraTor;

class PingCommand extends Packet2 {
	
	public PingCommand() {
		super();
		this.type = 1;
	}
	
	@Override
	public void write(VarIntBuffer buffer) {
		// The body is just the type code 1, matching the type set in the constructor.
		buffer.writeVarInt(1);
	}
	
	@Override
	public String toString() { 
		return "PING:";
	}
	
}
