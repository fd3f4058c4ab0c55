/*
 * Holds a priority record's type, length, priority, weight and exclusive values, set once in the
 * constructor and read back through getters; no parsing happens here.
 */
package JalraTor;

public class StreamPriority extends BinaryFieldReader
{
	private short type;
	private int length;
	private short weight;
	private short priority;
	private short exclusive;

	/**
	 * Arguments take priority before weight, unlike the field order.
	 */
	public StreamPriority(short type, int length, short priority, short weight, short exclusive)
	{
		this.type = type;
		this.length = length;
		this.priority = priority;
		this.weight = weight;
		this.exclusive = exclusive;
	}

	public short getType()
	{
		return this.type;
	}

	public int getLength()
	{
		return this.length;
	}

	public short getWeight()
	{
		return this.weight;
	}

	public short getPriority()
	{
		return this.priority;
	}

	public short getExclusive()
	{
		return this.exclusive;
	}
}
