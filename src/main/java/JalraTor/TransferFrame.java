package JalraTor;

/**
 * The AMQP transfer performative (descriptor 0x14): handle, delivery id, delivery tag, settled and
 * more flags, receiver settle mode and the aborted flag.
 */
class TransferFrame extends AmqpValue {

	public TransferFrame() {
		setDescriptor(createULong(0x14L));
		setFlags(0xC0);
	}

	public long getHandle() { return readLong(getField(0), 0L); }
	public boolean hasDeliveryId() { return isFieldSet(1); }
	public long getDeliveryId() { return readLong(getField(1), 0L); }
	public boolean isSettled() { return readBoolean(getField(4), false); }
	public boolean hasMore() { return readBoolean(getField(5), false); }
	public int getReceiverSettleMode() { return readInt(getField(6), 0); }

	public void setHandle(long value) { setField(createUInt(value), 0); }
	public void setDeliveryId(long value) { setField(createUInt(value), 1); }
	public void setDeliveryTag(byte[] value) { setField(createBinary(value), 2); }
	public void setSettled(boolean value) { setField(createBoolean(value), 4); }
	public void setMore(boolean value) { setField(createBoolean(value), 5); }
	public void setReceiverSettleMode(int value) { setField(createUByte(value), 6); }
	public void setAborted(boolean value) { setField(createBoolean(value), 9); }
}
