/*
 * Typed view over an AmqpValue whose indexed fields hold label 0, code 1, sequence 2, flags 3,
 * offset 4 and options 9. Getters decode a field with getLong, getInt or getHashtable. Setters
 * encode the value and store it at that index.
 */
package JalraTor;

import java.util.Hashtable;

class PacketHeader extends AmqpValue
{
	public long getSequence()	{ return getLong(getField(2), 4294967295L); }

	public int getFlags()		{ return getInt(getField(3), 65535); }

	public long getOffset()		{ return getLong(getField(4), 0L); }

	public Hashtable getOptions(){ return getHashtable(getField(9)); }

	public void setLabel(String value)	{ setField(encodeString(value), 0); }

	public void setCode(String value)	{ setField(encodeString(value), 1); }

	public void setSequence(long value)	{ setField(encodeLong(value), 2); }

	public void setFlags(int value)		{ setField(encodeInt(value), 3); }

	public void setOffset(long value)	{ setField(encodeLong(value), 4); }

	public PacketHeader()
	{
		super();
		setValue(encodeLongValue(0x10));
		setOptionMask(0xC0);
	}

}
