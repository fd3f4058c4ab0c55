/*
 * Base for parsers that turn change text into queued value holders and convert single typed
 * values.
 */
package JalraTor;

import cdata.sql.ColumnInfo;

import java.util.Queue;

abstract class LogicalDecodingParser {

	public ColumnInfo[] columns;
	public ObjectConverter context = new ObjectConverter();

	public abstract Queue<ValueHolder> parseChanges(String data) throws Exception;

	public abstract Object parseValue(String data, String typeData) throws Exception;

}
