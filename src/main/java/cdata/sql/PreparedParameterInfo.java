package cdata.sql;

/**
 * One parameter of a statement that the source prepared: its name, direction, java.sql.Types
 * code, size, precision, scale and nullability.
 */
public class PreparedParameterInfo
{
	public String Name;
	public int Mode;
	public int Type;
	public int Size;
	public int Precision;
	public int Scale;
	public boolean IsNullable;
}
