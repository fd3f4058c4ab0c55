/*
 * Reads and writes a described list value by positional field index, converting fields through the
 * base class helpers with 0 or false passed as the fallback defaults. The constructor fixes the
 * descriptor code and the flags byte, then sets field 5 to true, so every new frame starts with
 * that field present.
 */
package JalraTor;

class DispositionFrame extends AmqpValue {
	public long getSequence() {
		return toLong(getField(1), 0L);
	}

	public long getLength() {
		return toLong(getField(2), 0L);
	}
	
	public boolean isActive() {
		return toBoolean(getField(3), false);
	}

	public DeliveryOutcomeMessage getOutcome() {
		DeliveryOutcomeMessage ret = new DeliveryOutcomeMessage();
		ret.copyFrom(this.getField(4));
		return ret;
	}

	public boolean isSecondFlag() {
		return isFieldSet(2);
	}
	
	public void setFirstFlag(boolean value) {
		setField(encodeBoolean(value), 0);
	}
	
	public void setSequence(long value) {
		setField(encodeUInt(value), 1);
	}

	public void setActive(boolean value) {
		setField(encodeBoolean(value), 3);
	}
	
	public void setOutcome(DeliveryOutcomeMessage value) {
		setField(value, 4);
	}
	
	public void setSecondFlag(boolean value) {
		setField(encodeBoolean(value), 5);
	}
	
	public DispositionFrame() {
		setDescriptor(encodeULong(21L));	// descriptor code
		setFlags(192);		// 1100 0000
		this.setSecondFlag(true);
	}
}
