package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The last result of a connection: the table and statement it came from, its batch, its rows and
 * the count of affected rows. A recorded result set is read into rows only when they are asked
 * for, so the caller that receives it reads it first.
 */
public class OperationResult {
	private SqlTable table;
	private SqlParser parser;
	private String batchId;
	private IResultSet resultSet;
	private List<ResultRow> rows;
	private int affectedRows;

	public synchronized void recordExecution(SqlTable table, SqlParser parser, IResultSet resultSet) throws Exception {
		this.table = table;
		this.parser = parser;
		this.batchId = null;
		this.resultSet = resultSet;
		this.rows = null;
		this.affectedRows = resultSet == null ? 0 : resultSet.getRowsAffected();
	}

	public synchronized void record(SqlTable table, String batchId, List<ResultRow> rows, int affectedRows) {
		this.table = table;
		this.parser = null;
		this.batchId = batchId;
		this.resultSet = null;
		this.rows = rows;
		this.affectedRows = affectedRows;
	}

	public synchronized List<ResultRow> getRows() throws Exception {
		if (this.rows == null) {
			this.rows = readRows(this.resultSet);
		}
		return this.rows;
	}

	private static List<ResultRow> readRows(IResultSet rs) throws Exception {
		List<ResultRow> list = new ArrayList<ResultRow>();
		if (rs == null) {
			return list;
		}
		ColumnInfo[] columns = rs.getMetadata();
		HashMap columnMap = new HashMap();
		for (int i = 0; columns != null && i < columns.length; i++) {
			columnMap.put(columns[i].getColumnName(), Integer.valueOf(i));
		}
		while (rs.next()) {
			Vector values = new Vector(columnMap.size());
			for (int i = 0; i < columnMap.size(); i++) {
				Object value = rs.getValue(i);
				values.add(value == null ? null : value.toString());
			}
			list.add(new ItemAdapter(new RowKey("", new AttributeMap(false, columnMap, values, null)), true));
		}
		return list;
	}

	public synchronized IResultSet getResultSet() {
		return this.resultSet;
	}

	public synchronized int getAffectedCount() {
		return this.affectedRows;
	}

	public synchronized SqlTable getTable() {
		return this.table;
	}

	public synchronized SqlParser getParser() {
		return this.parser;
	}

	public synchronized String getBatchId() {
		return this.batchId;
	}
}
