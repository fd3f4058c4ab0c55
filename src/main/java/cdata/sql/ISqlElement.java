/*
 * Lets an SQL element accept a visitor, in visitor-pattern dispatch.
 */
package cdata.sql;

public interface ISqlElement
{
	public void accept(ISqlQueryVisitor visitor) throws Exception;
}
