package JalraTor;

import cdata.sql.ColumnInfo;

import java.util.Queue;

abstract class LogicalDecodingParser {

	public ColumnInfo[] columns;
	public ObjectConverter context = new ObjectConverter();

	public abstract Queue<ValueHolder> executeQuery(String sql) throws Exception;

	public abstract Object fetchValue(String tsql, String wc) throws Exception;

}
