package JalraTor;

import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;

import java.util.ArrayList;

/**
 * A source of changed rows for incremental replication: the server's change log (binlog, CDC
 * tables, change tracking, flashback, logical slots), read between a start and an end position.
 */
public interface BinlogSource {
	void initialize(ArrayList<Object> tables, Object checkpoint) throws Exception;

	String getStartPosition(String catalog, String schema, String table) throws Exception;

	String getEndPosition(String catalog, String schema, String table) throws Exception;

	String getCheckColumnName(String catalog, String schema, String table) throws Exception;

	IResultSet executeQuery(IDataStatement statement, QueryParameterCollection params) throws Exception;

	int comparePosition(String catalog, String schema, String table, Object checkpoint) throws Exception;

	void release(String catalog, String schema, String table, Object checkpoint) throws Exception;

	boolean supportsIncremental();

	boolean isRestartable();

	boolean isOrdered();
}
