/*
 * Mutable, public-field holder for one column's description, covering its label, table, SQL type,
 * sizes, flags, position, default, plain and enum values, and raw bytes.
 */
package JalraTor;

import java.util.Vector;

class ColumnMetadata3 extends ElementBase
{
	public String label = "";
	public String tableName = "";
	public int sqlType = 0;
	/**
	 * The three byte arrays start as EMPTY_BYTES and the strings as empty text, so none of these
	 * fields starts out null.
	 */
	public byte[] defaultValue = EMPTY_BYTES;
	public long length = 0;
	public long precision = 0;
	public long flags = 0;
	public long position = 0;
	public Vector values = new Vector();
	public Vector enumValues = new Vector();
	public boolean nullable = false;
	public int scale = 0;
	public byte[] rawData = EMPTY_BYTES;
	public byte[] extraData = EMPTY_BYTES;
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
