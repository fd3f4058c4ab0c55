/*
 * Exposes the IDataStatement returned as the original statement behind an object.
 */
package cdata.sql;

public interface ISubStatementSupport
{
	IDataStatement getOriginalStatement();
}
