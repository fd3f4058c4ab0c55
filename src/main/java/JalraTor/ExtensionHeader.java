package JalraTor;

/**
 * The header section of an AMQP message (descriptor 0x70): durable (hidden), priority (depth,
 * 4 when absent), ttl (revision number, -1 when absent), first-acquirer (read-only) and
 * delivery-count (property count).
 */
class ExtensionHeader extends AmqpValue {

	public ExtensionHeader() {
		setDescriptor(createULong(0x70L));
		setFlags(0xC0);
	}

	public boolean isHidden() {
		return toBoolean(getField(0), false);
	}

	public int getDepth() {
		return readInt(getField(1), 4);
	}

	public long getRevisionNumber() {
		return readLong(getField(2), -1L);
	}

	public boolean isReadOnly() {
		return toBoolean(getField(3), false);
	}

	public long getPropertyCount() {
		return readLong(getField(4), 0L);
	}

	public void setHidden(boolean value) {
		setField(createBoolean(value), 0);
	}

	public void setDepth(long value) {
		setField(createUByte((int) value), 1);
	}

	public void setRevisionNumber(long value) {
		setField(createUInt(value), 2);
	}

	public void setReadOnly(boolean value) {
		setField(createBoolean(value), 3);
	}
}
