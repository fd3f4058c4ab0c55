package JalraTor;

/**
 * An AMQP frame: the 8-byte header (size, data offset, frame type 0 for AMQP or 1 for SASL, and
 * channel), a performative as its body and, for a transfer, the payload after it. A frame without
 * a body is the empty heartbeat frame, whose type reads as 0. An outgoing transfer frame also
 * records its delivery, link and session and whether it has been sent.
 */
class AmqpFrame {

	private int frameType = 0;
	private int channel = 0;
	private AmqpValue body = null;
	private byte[] payload = new byte[0];
	private int sendState = 0;
	private TypedValue delivery = null;
	private AmqpLink link = null;
	private AmqpSession session = null;

	public AmqpFrame() {
	}

	/**
	 * Takes one whole frame from the front of the buffer, or returns null while fewer bytes than
	 * the frame's size have arrived.
	 */
	public static AmqpFrame parse(ByteQueue buffer) {
		if (buffer.size() < 8)
			return null;
		byte[] header = buffer.peek(0, 8);
		long size = ((header[0] & 0xFFL) << 24) | ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
		int dataOffset = (header[4] & 0xFF) * 4;
		if (size > buffer.size())
			return null;
		if (dataOffset < 8 || size < dataOffset)
			throw new ProtocolException(600, "Invalid AMQP frame header.");
		byte[] data = buffer.peek(dataOffset, (int) size - dataOffset);
		buffer.remove(0, (int) size);

		AmqpFrame frame = new AmqpFrame();
		frame.frameType = header[5] & 0xFF;
		frame.channel = ((header[6] & 0xFF) << 8) | (header[7] & 0xFF);
		if (data.length > 0) {
			PacketBuffer3 reader = new PacketBuffer3(data);
			AmqpValue value = new AmqpValue();
			value.decode(reader);
			frame.body = performative(value.getDescriptorCode());
			frame.body.assign(value);
			frame.payload = reader.readBytes(reader.remaining());
		}
		return frame;
	}

	private static AmqpValue performative(long code) {
		switch ((int) code) {
			case 0x10: return new PacketHeader();
			case 0x11: return new BeginFrame();
			case 0x12: return new SettingsRecord();
			case 0x13: return new FlowFrame();
			case 0x14: return new TransferFrame();
			case 0x15: return new DispositionFrame();
			case 0x16: return new SettingValue();
			case 0x17: return new TaggedValue();
			case 0x18: return new BitFieldHolder();
			case 0x40: return new ArgumentValues();
			case 0x41: return new MessageWriter();
			case 0x44: return new SaslCode();
		}
		return new MessageBase();
	}

	public byte[] toBytes() {
		PacketBuffer3 buffer = new PacketBuffer3();
		byte[] content = body == null ? new byte[0] : body.encode();
		buffer.writeInt(8 + content.length + payload.length);
		buffer.writeByte(2);
		buffer.writeByte(frameType);
		buffer.writeShort(channel);
		buffer.writeBytes(content);
		buffer.writeBytes(payload);
		return buffer.toArray();
	}

	/**
	 * The descriptor code of the performative, 0 for the empty frame.
	 */
	public long getType() {
		return body == null ? 0L : body.getDescriptorCode();
	}

	public void setFrameType(int frameType) {
		this.frameType = frameType;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public AmqpValue getBody() {
		return body;
	}

	public void setBody(AmqpValue body) {
		this.body = body;
	}

	public byte[] getData() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload == null ? new byte[0] : payload;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public void setDelivery(TypedValue delivery) {
		this.delivery = delivery;
	}

	public void setLink(AmqpLink link) {
		this.link = link;
	}

	public void setSession(AmqpSession session) {
		this.session = session;
	}
}
