/*
 * Lets an IDataConnection be set on an object and read back.
 */
package cdata.sql;

public interface ISupportConnection
{
	public void setConnection(IDataConnection conn);
	IDataConnection getConnection();
}
