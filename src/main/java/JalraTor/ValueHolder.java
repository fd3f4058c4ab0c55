package JalraTor;

/**
 * Holds a typed, named set of values.
 */
class ValueHolder
{
	/**
	 * A plain holder with public fields; nothing here enforces consistency between type, name and
	 * values.
	 */
	public int type;
	public String name;
	public Object[] values;



}  // ValueHolder class
