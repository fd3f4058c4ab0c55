package JalraTor;

/**
 * The Class CountedMessage.
 */
class CountedMessage extends Packet {

	/** The value. */
	private int value;

	/**
	 * Instantiates a new counted message.
	 */
	public CountedMessage() {
		super();
		this.value = 0;
	}

	/**
	 * Sets the value.
	 *
	 * @param size the new value
	 */
	public void setValue(int size) {
		this.value = size;
	}

	/**
	 * 返回当前的值
	 * @return the value
	 */
	public int getValue() {
		return value;
	}

	@Override
	public byte[] toBytes() {
		// The payload is one int and the packet type is 3; the type is set on every serialisation.
		PacketBuffer3 bfr = new PacketBuffer3();
		bfr.writeInt(value);
		this.setType(3);
		this.setPayload(bfr.toArray());

		return super.toBytes();
	}

	@Override
	public void parse(byte[] buffer) {
		// The header is read first and the payload then holds the int written by toBytes.
		super.parse(buffer);
		PacketBuffer3 bfr = new PacketBuffer3(this.getPayload());
		value = bfr.readInt();
	}
}
