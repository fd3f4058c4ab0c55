/*
 * Accepts, creates and unwinds table matches for a reference table and a TablePartType.
 */
package cdata.sql;

public interface ITableMatch
{
	SqlTable create(SqlTable reference, TablePartType type);
	boolean accept(SqlTable reference, TablePartType type);
	boolean unwind(SqlTable matchTable, TablePartType type);
}
