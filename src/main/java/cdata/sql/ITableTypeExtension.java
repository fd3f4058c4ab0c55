/*
 * Supplies the names of table types and view types as string arrays.
 */
package cdata.sql;

public interface ITableTypeExtension
{
	public String[] getTableTypes();
	public String[] getViewTypes();
}
