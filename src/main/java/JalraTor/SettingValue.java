/*
 * AmqpValue created with identifier 22 and flags 192; element 0 holds a long (read with a zero
 * fallback), element 1 a boolean, and element 2 a symbol.
 */
package JalraTor;

class SettingValue extends AmqpValue {
	public long getLongValue() {
		return readLong(getElement(0), 0L);
	}

	public Symbol getRecord() {
		return Symbol.wrap(getElement(2));
	}

	public void setLongValue(long longValue) {
		setElement(encodeLong(longValue), 0);
	}

	public void setBooleanValue(boolean booleanValue) {
		setElement(encodeBoolean(booleanValue), 1);
	}

	public SettingValue() {
		setIdentifier(createIdentifier(22L));
		setFlags(192);
	}
}
