package JalraTor;

/**
 * The AMQP flow performative (descriptor 0x13): the session window in fields 0 to 3, and for a
 * link its handle, delivery count, link credit, available count and drain flag in fields 4 to 8.
 */
class FlowFrame extends AmqpValue {

	public FlowFrame() {
		setDescriptor(createULong(0x13L));
		setFlags(0xC0);
	}

	public boolean hasNextIncomingId() { return isFieldSet(0); }
	public boolean hasOutgoingWindow() { return isFieldSet(3); }
	public boolean hasNextOutgoingId() { return isFieldSet(2); }
	public boolean hasHandle() { return isFieldSet(4); }
	public boolean hasDeliveryCount() { return isFieldSet(5); }
	public boolean hasLinkCredit() { return isFieldSet(6); }
	public boolean hasAvailable() { return isFieldSet(7); }

	public long getNextIncomingId() { return readLong(getField(0), 0L); }
	public long getIncomingWindow() { return readLong(getField(1), 0L); }
	public long getNextOutgoingId() { return readLong(getField(2), 0L); }
	public long getOutgoingWindow() { return readLong(getField(3), 0L); }
	public long getHandle() { return readLong(getField(4), 0L); }
	public long getDeliveryCount() { return readLong(getField(5), 0L); }
	public long getLinkCredit() { return readLong(getField(6), 0L); }
	public long getAvailable() { return readLong(getField(7), 0L); }
	public boolean isDrain() { return readBoolean(getField(8), false); }

	public void setNextIncomingId(long value) { setField(createUInt(value), 0); }
	public void setIncomingWindow(long value) { setField(createUInt(value), 1); }
	public void setNextOutgoingId(long value) { setField(createUInt(value), 2); }
	public void setOutgoingWindow(long value) { setField(createUInt(value), 3); }
	public void setHandle(long value) { setField(createUInt(value), 4); }
	public void setDeliveryCount(long value) { setField(createUInt(value), 5); }
	public void setLinkCredit(long value) { setField(createUInt(value), 6); }
	public void setDrain(boolean value) { setField(createBoolean(value), 8); }
}
