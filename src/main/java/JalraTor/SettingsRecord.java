/*
 * Gives typed access to numbered fields of an AmqpValue record. Getters read fields 0–4, 9 and 10,
 * using a fallback where one is passed. Setters wrap plain values in elements, or hand
 * SelectorBuilder and DnsResourceRecord values directly to setField. The is/has methods only test
 * whether fields 3–6, 9 or 10 are present. The constructor sets the tag and flags.
 */
package JalraTor;

class SettingsRecord extends AmqpValue {
  
  // each of these accessors defer to AmqpValue methods for the implementation
  // and primarily serve as convenient shortcuts for viewing the object's methods
  
  public String getString() {
    return readString(getField(0), null);
  }
  public long getLong() {
    return readLong(getField(1), 0L);
  }
  public boolean getBoolean() {
  	return readBoolean(getField(2), false);
  }
  public int getInt() {
  	// The int fields 3 and 4 are read without a fallback value, unlike the other getters.
  	return readInt(getField(3));
  }
  public int getIntCount() {
    return readInt(getField(4));
  }
  public long getLongStart() {
    return readLong(getField(9), 0L);
  }
  public long getLongEnd() {
    // Field 10 is read and written as an unsigned long, while field 9 uses the signed forms.
    return readUnsignedLong(getField(10), 0L);
  }
  public boolean isFlagThree() {
  	return hasField(3);
  }
  public boolean isFlagFour() {
  	return hasField(4);
  }
  public boolean isFlagFive() {
  	return hasField(5);
  }
  public boolean hasTarget() {
  	return hasField(6);
  }
  public boolean isFlagNine() {
  	return hasField(9);
  }
  public boolean isFlagTen() {
  	return hasField(10);
  }
  public void setString(String value) {
    setField(newStringElement(value), 0);
  }
  public void setLong(long value) {
    setField(newLongElement(value), 1);
  }
  public void setBoolean(boolean value) {
  	setField(newBooleanElement(value), 2);
  }
  public void setInt(int value) {
  	setField(newIntElement(value), 3);
  }
  public void setIntFour(int value) {
    setField(newIntElement(value), 4);
  }
  public void setSelector(SelectorBuilder value) {
    setField(value, 5);
  }
  public void setResourceRecord(DnsResourceRecord value) {
    setField(value, 6);
  }
  public void setLongNine(long value) {
    setField(newLongElement(value), 9);
  }
  public void setLongTen(long value) {
    setField(newUnsignedLongElement(value), 10);
  }
  public SettingsRecord() {
  	setTag(newUnsignedLongElement(0x12L));
  	setFlags(192);
  }
}
