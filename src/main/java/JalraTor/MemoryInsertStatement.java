/*
 * Runs INSERT, CREATE TABLE, DELETE, DROP and other statements against the session cache taken
 * from the connection's settings. prepareStatement calls prepare, which normalizes the target
 * table name, swaps in a cloned parser carrying the rebuilt table, and, for an INSERT, registers
 * its columns in the cached table and builds converters for some literal values. executeQuery3
 * then dispatches on the statement type, and INSERT rows are built as string vectors laid out by
 * the cached table's column positions. tempTable and m_convertors are filled only by prepare, so
 * it must run before any insert executes; otherwise tempTable stays null and inserts add no row.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;

import java.util.Locale;
import java.util.Vector;

class MemoryInsertStatement extends BaseStatement2
{
	/**
	 * Cached table for the INSERT target, set in prepare; while null, both insert paths skip
	 * adding rows but still return a result set.
	 */
	private ColumnRegistry tempTable;
	/**
	 * One slot per INSERT column, by position; a slot is non-null only for a string literal aimed
	 * at a DECIMAL, DOUBLE, FLOAT, TIMESTAMP or DATE column.
	 */
	private ColumnConverter2[] m_convertors;

	@Override
	public IDataStatement prepareStatement() throws Exception
	{
		verifyPassthrough();
		beforePrepare();
		prepare();
		// Built after prepare, so the SQLQuery wraps the cloned parser that carries the normalized
		// table.
		statement = new DataStatement(connection, new SQLQuery(parser, 1));
		// The prepared statement is kept in the field and also returned to callers.
		return statement;
	}

	@Override
	protected void prepare() throws Exception
	{
		SqlStatement stmt = parser.getStatement();
		if(stmt != null) {
			String tname = stmt.getTableName();
			if(tname != null) {
				// Normalizing first means the rebuilt table, the LastResultInfo check and the
				// metadata lookup all use the same name.
				tname = TableNames.normalize(tname);
				// Keeps the current catalog and schema and replaces only the name.
				table = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), tname).build();
				// The LastResultInfo table is created on demand the first time a statement targets
				// it and it does not yet exist.
				if(StringUtils3.sameName("LastResultInfo", tname)) {
					UpdateCache propsManager = connection.getProperties();
					if(!propsManager.tableExists("LastResultInfo"))
						propsManager.createResultsTable();
				}

				// The rebuilt table is set on a clone's statement, and the field then points at
				// that clone.
				SqlParser parserClone = (SqlParser)parser.clone();
				parserClone.getStatement().setTable(table);
				parser = parserClone;
				SqlInsertStatement insert = parser.getInsert();
				if(insert != null) {
					// Null when the metadata lookup fails; every converter slot then stays null.
					CachedColumns ci = lookupTableInfo();
					SqlCollection temp = insert.getColumns();
					int n = temp.size();
					m_convertors = new ColumnConverter2[n];
					tempTable = connection.getSettings().getSessionCache().findTable(table, true);
					for(int count = 0; count < n; count++) {
						SqlColumn column = (SqlColumn)temp.get(count);
						tempTable.addSqlColumn(column);
						// Parameter placeholders get no converter; their values are bound at
						// execute time from parameters.
						if(!column.isValueParameter()) {
							SqlValue value = column.evaluateValue();
							// Only string literals naming a column known to the metadata qualify;
							// e.g. '12.5' into a DOUBLE column gets a converter built with that
							// column's scale.
							if(value.getOriginalValue() instanceof String && ci != null && ci.hasColumn(column.getColumnName())) {
								ColumnInfo colInfo = ci.getColumn(column.getColumnName());
								int dataType = colInfo.getDataType();
								// DECIMAL, DOUBLE, FLOAT, TIMESTAMP and DATE literals need a converter
								if(java.sql.Types.DECIMAL == dataType || java.sql.Types.DOUBLE == dataType || java.sql.Types.FLOAT == dataType || java.sql.Types.TIMESTAMP == dataType || java.sql.Types.DATE == dataType) {
									int scale = colInfo.getScale();
									m_convertors[count] = new ColumnConverter2(connection.getServerConverter(), connection.getClientConverter(), dataType, scale);
								}
							}
						}
					}

				}
			}
		}
	}

	@Override
	protected IResultSet executeQuery3() throws Exception
	{
		CacheDataAccess da = connection.getSettings().getSessionCache();
		SqlStatement stmt = parser.getStatement();
		// INSERT ... SELECT goes to insertSelectedValues and a plain INSERT to insertValues, both
		// writing into tempTable from prepare.
		if(stmt instanceof SqlInsertStatement) {
			if(((SqlInsertStatement)stmt).getSelect() != null)
				return insertSelectedValues((SqlInsertStatement)stmt, tempTable);
			return insertValues((SqlInsertStatement)stmt, tempTable);
		}
		IResultSet resultSet;
		// CREATE TABLE, DELETE and DROP act on the cache and return an empty result set built with
		// limitRows(0).
		if(stmt instanceof SqlCreateTableStatement) {
			da.createTable((SqlCreateTableStatement)stmt);
			resultSet = (new ResultSetBuilder2(connection, null)).limitRows(0).getResultSet();
			return resultSet;
		}
		if(stmt instanceof SqlDeleteStatement) {
			da.deleteRows((SqlDeleteStatement)stmt, parameters);
			resultSet = (new ResultSetBuilder2(connection, null)).limitRows(0).getResultSet();
			return resultSet;
		}
		if(stmt instanceof SqlDropStatement) {
			da.dropTable((SqlDropStatement)stmt);
			resultSet = (new ResultSetBuilder2(connection, null)).limitRows(0).getResultSet();
			return resultSet;
		}
		// Any other statement is compiled by the cache, and the statement field is overwritten
		// with the cache's statement.
		statement = da.createStatement(new SQLQuery(parser, resultSetType, null, null));
		return da.executeQuery(statement, parameters, executionMode);
	}

	/**
	 * Builds one row whose slots follow the cached table's column order, not the INSERT order;
	 * e.g. INSERT (b, a) into a table [a, b] puts b's value at index 1.
	 */
	private IResultSet insertValues(SqlInsertStatement stmt, ColumnRegistry data) throws Exception
	{
		if(tempTable != null) {
			SqlCollection columns = stmt.getColumns();
			// Counts placeholders consumed, so parameters bind to placeholders in left-to-right
			// order.
			int param = 0;
			Vector<String> row = new Vector(data.size());
			row.setSize(data.size());
			for(int i = 0; i < columns.size(); i++) {
				SqlColumn col = (SqlColumn)columns.get(i);
				int pos = data.getColumnIndex(col.getColumnName());
				String value;
				// A placeholder with no parameter left, or a null parameter object, fails with an
				// error naming that parameter.
				if(col.isValueParameter())
					if(param < parameters.size()) {
						QueryParameter param1 = parameters.get(param++);
						if(param1 != null) {
							value = SqlValue.getValueAsString(param1.getOriginalValue(), null, connection.getDateFormats(), Locale.getDefault());
						} else
							throw new ConnectorException("CDataStatement", ErrorFactory4.format("Unable to bind the parameter: {0}.", new Object[]{((SqlValueExpression)col.getValueExpr()).getParameterName()}));
					} else
						throw new ConnectorException("CDataStatement", ErrorFactory4.format("Unable to bind the parameter: {0}.", new Object[]{((SqlValueExpression)col.getValueExpr()).getParameterName()}));
				else
					value = convertColumnValue(col, i);
				// A null value is stored as Constants2.NULL_VALUE; slots for columns not named in
				// the INSERT keep the Java null left by setSize.
				row.set(pos, value == null ? Constants2.NULL_VALUE : value);
			}

			data.addEncodedRow(row);
		}
		// Insert paths return a one-row limited result set, unlike the zero-row results for
		// CREATE, DELETE and DROP.
		return (new ResultSetBuilder2(connection, null)).limitRows(1).getResultSet();
	}

	/**
	 * Runs the SELECT through a fresh statement and appends each fetched row to the cached table,
	 * position by position.
	 */
	private IResultSet insertSelectedValues(SqlInsertStatement stmt, ColumnRegistry data) throws Exception
	{
		if(tempTable != null) {
			SqlQueryStatement select = stmt.getSelect();
			IResultSet results = new SqlStatementFactory().createStatement(connection, new SqlParser(select)).execute(parameters);
			while(results.next()) {
				// The select list, with wildcards expanded, is rebuilt for every fetched row; its
				// size must equal the cached table's column count, or the insert fails.
				SqlCollection columns = expandWildcardColumns(select);
				if(columns.size() != data.size())
					throw ErrorFactory4.create("MemoryDbStatement", "The query column count doesn't match the column count in the #TEMP table", new Object[0]);
				Vector<String> row = new Vector(data.size());
				row.setSize(data.size());
				for(int count = 0; count < columns.size(); count++)
					row.set(count, (String)results.getValue(count, 12));
				data.addEncodedRow(row);
			}

		}
		return (new ResultSetBuilder2(connection, null)).limitRows(1).getResultSet();
	}

	/**
	 * Fetches column metadata for the normalized name using the cache without refresh; any
	 * exception is logged under METADATA and yields null.
	 */
	private CachedColumns lookupTableInfo()
	{
		String tname = table.getName();
		if(tname != null)
			tname = TableNames.normalize(tname);
		ColumnInfoOptions opts = new ColumnInfoOptions();
		opts.useCache = true;
		opts.refresh = false;
		opts.throwIfMissing = false;
		try {
			return new CachedColumns(connection.fetchColumns(table.getCatalog(), table.getSchema(), tname, opts));
		} catch(Exception e) {
			connection.log(1, LogCategory.METADATA, StringUtils3.toMessage(e));
		}
		return null;
	}

	/**
	 * An SQL NULL literal returns null before any conversion; a string with a converter at this
	 * INSERT position goes through it, anything else uses getValueAsString.
	 */
	private String convertColumnValue(SqlColumn column, int index) throws Exception
	{
		String s = null;
		SqlValue value = column.evaluateValue();
		Object obj = value.getOriginalValue();
		if(value.getValueType() == SqlValueType.NULL)
			return null;
		if(obj instanceof String && m_convertors[index] != null)
			s = m_convertors[index].convert((String)obj);
		else
			s = value.getValueAsString(null);
		return s;
	}

	/**
	 * Replaces each wildcard with one general column per column name, taken from tempTable for a
	 * temp table or from connection metadata otherwise; other columns pass through in order.
	 */
	private SqlCollection<SqlColumn> expandWildcardColumns(SqlQueryStatement query) throws Exception
	{
		SqlCollection<SqlColumn> expandedColumns = new SqlCollection<SqlColumn>();
		SqlCollection columns = query.getColumns();
		ColumnInfo[] infos;
		for(int i = 0; i < columns.size(); i++) {
			SqlColumn sqlColumn = (SqlColumn)columns.get(i);
			if(sqlColumn instanceof SqlWildcardColumn) {
				if(SqlUtilities.isTempTable(query.getTableName()))
					infos = tempTable.getColumnInfos();
				else {
					SqlTable table = query.getTable();
					infos = connection.getColumns(table.getCatalog(), table.getSchema(), table.getName());
				}
				for(ColumnInfo name : infos)
					expandedColumns.add(new SqlGeneralColumn(name.getColumnName()));
			} else
				expandedColumns.add(sqlColumn);
		}
		return expandedColumns;
	}
}
