/*
 * Manages the tables that bulk operations use, including a result table named LastResultInfo whose
 * columns are five fixed status columns followed by input columns. Most table operations first
 * pass through resolveTable, which strips a trailing #TEMP or #CACHE from the name and, for #CACHE
 * only, switches from the connection's default data access to its cache data access. Cache-backed
 * tables are then read and written through their ColumnRegistry. Other tables get bracket-quoted,
 * parameterized SQL statements run on the resolved data access. The result column list is built on
 * first use and then kept in a field.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class UpdateCache {
	public static final String lastResultInfoName = "LastResultInfo";
	public static final String affectedRowsName = "AffectedRows";
	public static final String affectedRowsColumn = "AffectedRows";
	public static final String successColumn = "Success";
	public static final String errorStatusCodeColumn = "ErrorStatusCode";
	public static final String errorMessageColumn = "ErrorMessage";
	public static final String errorDescriptionColumn = "ErrorDescription";

	/**
	 * Built from the plain name with no suffix, so it always resolves to the connection's default
	 * data access.
	 */
	public static SqlTable lastResultTable = SqlTable.createBuilder(lastResultInfoName).build();

	/**
	 * Filled lazily by getColumns() and reused afterwards. If it is set from outside, that method
	 * returns the value as given and builds nothing.
	 */
	public List<ColumnInfo> columns;

	private ConnectionContext connection;

	public UpdateCache(ConnectionContext c) {
		this.connection = c;
	}

	/**
	 * On the first call this builds the five status columns and then appends the input columns;
	 * later calls return the same list unchanged, so input columns that change afterwards are not
	 * picked up.
	 */
	public List<ColumnInfo> getColumns() {
		if (this.columns == null) {
			this.columns = new ArrayList<ColumnInfo>();

			// These five definitions match the ones in buildResultColumns, so both ways of
			// creating the result table start with the same status columns at positions 0 to 4.
			columns.add(new ColumnInfo(0, null, null, lastResultInfoName, successColumn, 16, 1, 1, 0, false, false, false, true, false, false, false, null, null, null));
			columns.add(new ColumnInfo(1, null, null, lastResultInfoName, errorStatusCodeColumn, 12, 10, 10, 0, false, false, false, true, false, false, false, null, null, null));
			columns.add(new ColumnInfo(2, null, null, lastResultInfoName, errorMessageColumn, 12, 2000, 2000, 0, false, false, false, true, false, false, false, null, null, null));
			columns.add(new ColumnInfo(3, null, null, lastResultInfoName, errorDescriptionColumn, 12, 2000, 2000, 0, false, false, false, true, false, false, false, null, null, null));
			columns.add(new ColumnInfo(4, null, null, lastResultInfoName, affectedRowsName, 4, 10, 11, 0, false, false, false, true, false, false, false, null, null, null));

			// add supported input columns
			BulkInfoProvider bulkInfo = connection.getBulkInfo();
			// A bulk info provider on the connection takes priority. When one is present, the
			// ExternalBulkInfoColumns option is not consulted at all, even if the provider returns
			// no input columns.
			if (bulkInfo != null) {
				ColumnInfo[] inputCols = bulkInfo.getInputColumns();
				if (inputCols != null)
					for (int x = 0; x < inputCols.length; x++)
						columns.add(inputCols[x]);
			} else {

				// The option may hold full column definitions or just names. A value of any other
				// type, or no value, adds nothing past the five status columns.
				Object o = connection.getOption(DbOptions.ExternalBulkInfoColumns);
				if (o instanceof ColumnInfo[]) {
					ColumnInfo[] inputCols = (ColumnInfo[]) o;
					for (int x = 0; x < inputCols.length; x++)
						columns.add(inputCols[x]);
				} else if (o instanceof String[]) {
					String[] info2 = (String[]) o;
					for (int x = 0; x < info2.length; x++) {
						// A bare name becomes a column with type code 12 and size 255, for example
						// "Region" gives a column named Region of that type.
						ColumnInfo col = new ColumnInfo(info2[x], 12, 255);
						columns.add(col);
					}
				}
			}
		}
		return columns;
	}

	/**
	 * Returns the data access for the given table
	 * 
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public IDataAccess getDataAccess(String name) throws Exception {
		return getDataAccess(SqlTable.createBuilder(name).build());
	}

	/**
	 * Returns the data access for the given table
	 * 
	 * @param inputTable
	 * @return
	 * @throws Exception
	 */
	public IDataAccess getDataAccess(SqlTable inputTable) throws Exception {
		// Returns the data access that the name resolves to: the cache for a #CACHE name,
		// otherwise the connection's default access.
		UpdateCache.TableRef ref = resolveTable(inputTable);
		if (ref != null) {
			return ref.dataAccess;
		}
		return null;
	}

	public IDataStatement createSelectStatement(SqlTable inputTable) throws Exception {
		connection.getLogger().log(3, LogCategory.BULK, "Query data from BulkRows table:" + inputTable.getFullName());

		UpdateCache.TableRef ref = resolveTable(inputTable);

		StringBuilder builder = new StringBuilder();
		// The table name is bracket-quoted by getFullName after any #TEMP or #CACHE suffix has
		// been removed.
		builder.append("SELECT * FROM ").append(getFullName(ref));

		SQLQuery query = new SQLQuery(SqlParser.Parse(builder.toString()), 1);
		// Only the statement is created here; the caller executes it and closes it.
		return ref.dataAccess.createStatement(query);
	}

	/**
	 * Returns the rows from the cache associated with the given table.
	 * 
	 * @param name
	 *            of the table.
	 * @return rows in the table
	 * @throws Exception
	 */
	public ResultRow[] getRows(String name) throws Exception {
		return getRows(SqlTable.createBuilder(name).build());
	}

	/**
	 * Returns the rows from the cache associated with the given table.
	 *
	 * @param table
	 *            the table.
	 * @return rows in the table
	 * @throws Exception
	 */
	public ResultRow[] getRows(SqlTable table) throws Exception {
		UpdateCache.TableRef ref = resolveTable(table);

		connection.getLogger().log(3, LogCategory.BULK, "Query data from BulkRows table:" + table.getFullName());
		// The cast requires the name to resolve to a CacheDataAccess, either through a #CACHE
		// suffix or because the default access is itself a cache.
		CacheDataAccess cda = (CacheDataAccess) ref.dataAccess;
		return cda.getRows(ref.table);
	}

	public AbstractCursor openCursor(SqlTable table) throws Exception {
		UpdateCache.TableRef ref = resolveTable(table);
		// Cache tables are read directly from their registry. Any other access runs a SELECT * and
		// wraps the open statement and result set in a reader instead of closing them here.
		if (ref.dataAccess instanceof CacheDataAccess) {
			connection.getLogger().log(3, LogCategory.BULK, "Query data from BulkRows table:" + table.getFullName());

			CacheDataAccess cda = (CacheDataAccess) ref.dataAccess;
			ColumnRegistry registry = cda.findTable(ref.table, false);
			return new RowCursor(registry);
		} else {
			IDataStatement s = createSelectStatement(table);
			// getDataAccess resolves the same name again, so the query runs on the same access
			// that created the statement.
			IResultSet rs = getDataAccess(table).executeQuery(s, null, 0);
			return new ResultSetReader2(s, rs);
		}
	}

	/**
	 * Replaces the rows for the given table.
	 * 
	 * @param table
	 * @param rows
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void replaceRows(SqlTable table, Vector rows) throws Exception {
		UpdateCache.TableRef ref = resolveTable(table);

		// Only cache-backed tables accept encoded rows; a SQL-backed table raises "not
		// supported".
		if (ref.dataAccess instanceof CachedTableSource) {
			CachedTableSource cache = (CachedTableSource) ref.dataAccess;
			ColumnRegistry registry = cache.getCachedTable(ref.table);

			if (registry == null)
				throw new ConnectorException("", ErrorFactory4.format("The table [{0}] does not exist.", new Object[]{table.getName()}));

			// The whole vector is handed to the registry in a single call to addEncodedRow.
			registry.addEncodedRow(rows);
		} else {
			throw new ConnectorException("", ErrorFactory4.message("Feature is not supported."));
		}
	}

	/**
	 * Inserts rows for the given table.
	 * 
	 * @param name
	 * @param row
	 * @throws Exception
	 */
	public void insertRows(String name, ResultRow row) throws Exception {
		insertRows(SqlTable.createBuilder(name).build(), row);
	}

	/**
	 * Inserts rows for the given table.
	 * 
	 * @param table
	 * @param row
	 * @throws Exception
	 */
	public void insertRows(SqlTable table, ResultRow row) throws Exception {
		connection.getLogger().log(3, LogCategory.BULK, "Insert data to BulkRows table:" + table.getFullName());

		UpdateCache.TableRef ref = resolveTable(table);
		// Cache tables are written through the registry by writeRows. The other branch builds an
		// INSERT covering every column in the table's schema, not just the row's attributes.
		if (ref.dataAccess instanceof CacheDataAccess) {
			writeRows(ref, row);
		} else {
			ColumnInfo[] schema = null;

			try {
				// Failures while reading the schema are rethrown as ConnectorException carrying
				// the original message and cause, and an empty schema is reported as an error.
				schema = ref.dataAccess.getColumns(ref.table.getCatalog(), ref.table.getSchema(), ref.table.getName(), null);
			} catch (Exception ex) {
				throw new ConnectorException("", ExceptionText.getMessage(ex), ex);
			}
			if (schema == null || schema.length <= 0) {
				throw ErrorFactory4.error("", "Unable to retrieve columns for table [{0}].", new Object[]{ref.table.getFullName()});
			}

			StringBuilder columns = new StringBuilder();
			StringBuilder values = new StringBuilder();

			QueryParameterCollection params = new QueryParameterCollection();
			for (ColumnInfo column : schema) {
				if (columns.length() > 0) {
					columns.append(", ");
					values.append(", ");
				}

				String columnName = column.getColumnName();
				columns.append("[" + columnName + "]");

				// Parameter names are the running count, so the columns Id and Name produce ([Id],
				// [Name]) VALUES (@0, @1) with parameters "0" and "1".
				String paramName = params.size() + "";
				values.append("@" + paramName);

				int sqlType = column.getDataType();
				String value = row.getAttribute(columnName);
				// Each attribute value is a string. It is converted according to the column's
				// declared type before it is bound.
				Object realValue = convertValue(value, sqlType, 0);
				params.add(new QueryParameter(paramName, column.getDataType(), realValue));
			}
			SqlParser p = SqlParser.Parse("INSERT INTO " + getFullName(ref) + " (" + columns.toString() + ") VALUES (" + values.toString() + ")");

			IDataStatement stmt = null;
			IResultSet rs = null;

			try {
				CriteriaUtil.bindParameters(p, params, connection.getDateFormats());

				stmt = ref.dataAccess.createStatement(new SQLQuery(p, 1));
				rs = ref.dataAccess.executeQuery(stmt, params, -100);
			} catch (Exception ex) {
				connection.getLogger().log(3, LogCategory.BULK, ExceptionText.getMessage(ex));
				throw ex;
			} finally {
				// The result set and statement are closed on both success and failure, and the
				// result set is closed first.
				if (rs != null)
					rs.close();

				if (stmt != null)
					stmt.close();
			}
		}
	}

	/**
	 * Update rows for the given table.
	 * 
	 * @param name
	 * @param row
	 * @param keyColumn
	 * @param key
	 * @throws Exception
	 */
	public void updateRows(String name, ResultRow row, String keyColumn, String key) throws Exception {
		updateRows(SqlTable.createBuilder(name).build(), row, keyColumn, key);
	}

	/**
	 * Update rows for the given table.
	 * 
	 * @param table
	 * @param row
	 * @param keyColumn
	 * @param key
	 * @throws Exception
	 */
	public void updateRows(SqlTable table, ResultRow row, String keyColumn, String key) throws Exception {
		connection.getLogger().log(3, LogCategory.BULK, "Update data to BulkRows table:" + table.getFullName());

		UpdateCache.TableRef tr = resolveTable(table);

		// get the schema
		ColumnInfo[] schema = null;

		try {
			// The schema drives which row attributes are written, so attributes that have no
			// matching table column are left out of the SET clause.
			schema = tr.dataAccess.getColumns(tr.table.getCatalog(), tr.table.getSchema(), tr.table.getName(), null);
		} catch (Exception ex) {
			throw ex;
		}
		if (schema == null || schema.length <= 0) {
			throw ErrorFactory4.error("BulkRows", "Unable to retrieve columns for table [{0}].", new Object[]{tr.table.getFullName()});
		}

		StringBuilder setClause = new StringBuilder();
		QueryParameterCollection params = new QueryParameterCollection();

		// Columns appear in schema order and are matched case-insensitively, but the column name
		// is written as the row spells it. For the schema [Id, Name, Qty] with a row holding qty
		// and Name, the clause becomes [Name]= @0, [qty]= @1.
		for (ColumnInfo column : schema) {

			// get the rows that match the column name
			for (String columnName : row.getAllNames()) {
				if (StringUtils3.equalsIgnoreCase(column.getColumnName(), columnName)) {
					if (setClause.length() > 0)
						setClause.append(", ");

					setClause.append("[" + columnName + "]");
					String colName = params.size() + "";
					setClause.append("= @" + colName);

					String value = row.getAttribute(columnName);
					Object realValue = convertValue(value, column.getDataType(), 0);

					params.add(new QueryParameter(colName, column.getDataType(), realValue));
				}
			}
		}

		// the key value is passed as a parameter
		String keyParamName = params.size() + "";
		// The key is always bound last and typed as VARCHAR, so its parameter number equals the
		// count of SET parameters.
		params.add(new QueryParameter(keyParamName, Types.VARCHAR, key));

		// With two SET parameters and key column Id, the statement ends WHERE Id = @2. keyColumn
		// is inserted into the text as given, without brackets.
		SqlParser p = SqlParser.Parse("UPDATE " + getFullName(tr) + " SET " + setClause.toString() + " WHERE " + keyColumn + " = @" + keyParamName);

		IDataStatement stmt = null;
		IResultSet rs = null;

		try {
			CriteriaUtil.bindParameters(p, params, connection.getDateFormats());

			stmt = tr.dataAccess.createStatement(new SQLQuery(p, 1));
			rs = tr.dataAccess.executeQuery(stmt, params, 0);
			rs.close();
		} catch (Exception ex) {
			connection.getLogger().log(3, LogCategory.BULK, ExceptionText.getMessage(ex));
			throw ex;
		} finally {
			if (rs != null)
				rs.close();

			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Clears the given table
	 * 
	 * @param name
	 * @throws Exception
	 */
	public void clearRows(String name) throws Exception {
		clearRows(SqlTable.createBuilder(name).build());
	}

	/**
	 * Clears the given table
	 * 
	 * @param table
	 * @throws Exception
	 */
	public void clearRows(SqlTable table) throws Exception {
		connection.getLogger().log(3, LogCategory.BULK, "Clear data from BulkRows table:" + table.getFullName());

		UpdateCache.TableRef ref = resolveTable(table);
		// A cache table that does not exist is skipped silently; an existing one keeps its
		// registry and only loses its rows.
		if (ref.dataAccess instanceof CacheDataAccess) {
			CacheDataAccess cda = (CacheDataAccess) ref.dataAccess;
			ColumnRegistry reg = cda.getCachedTable(ref.table);
			if (reg != null)
				reg.clearRows();
		} else {
			String sql = "DELETE FROM " + getFullName(ref);

			IDataStatement stmt = null;
			IResultSet set = null;

			try {
				stmt = ref.dataAccess.createStatement(new SQLQuery(SqlParser.Parse(sql), 1));
				set = ref.dataAccess.executeQuery(stmt, null, 0);
			} catch (Exception ex) {
				// A failed DELETE is logged and not rethrown, so clearing a table that cannot be
				// cleared does not stop the caller.
				connection.getLogger().log(3, LogCategory.BULK, ExceptionText.getMessage(ex));
			} finally {
				if (set != null)
					set.close();

				if (stmt != null)
					stmt.close();
			}
		}
	}

	/**
	 * Create a new cache table.
	 * 
	 * @param name
	 * @param inputColumns
	 * @throws Exception
	 */
	public void createTable(String name, ColumnInfo[] inputColumns) throws Exception {
		createTable(SqlTable.createBuilder(name).build(), inputColumns);
	}

	/**
	 * Create a new cache table.
	 * 
	 * @param table
	 * @param inputColumns
	 * @throws Exception
	 */
	public void createTable(SqlTable table, ColumnInfo[] inputColumns) throws Exception {
		connection.getLogger().log(3, LogCategory.BULK, "Create BulkRows table:" + table.getFullName());

		UpdateCache.TableRef ref = resolveTable(table);

		// If the table already exists, nothing is done, even when its columns differ from
		// inputColumns.
		if (!TableSqlHelper.tableExists(ref.dataAccess, ref.table)) {
			SqlCreateTableStatement stmt = new SqlCreateTableStatement(null);
			stmt.setTable(ref.table);
			SqlCollection cols = new SqlCollection<SqlColumnDefinition>();
			// Each input column becomes a definition with its SQL type name, size and scale, and
			// the sizes are converted to strings for the builder.
			for (ColumnInfo column : inputColumns) {
				SqlColumnDefinition c = new SqlColumnDefinition();
				c.ColumnName = column.getColumnName();
				c.DataType = SqlUtilities.getSqlType(column.getDataType());
				c.ColumnSize = column.getColumnSize() + "";
				c.Scale = column.getScale() + "";

				cols.add(c);
			}
			stmt.setColumnDefinition(cols);
			SqlBuilder builder = SqlBuilder.createBuilder();
			String create = builder.build(stmt);

			SqlParser parser = SqlParser.Parse(create);
			IDataStatement set = null;
			IResultSet reader = null;

			try {
				set = ref.dataAccess.createStatement(new SQLQuery(parser, 1));
				reader = ref.dataAccess.executeQuery(set, null, 0);
			} catch (Exception ex) {
				connection.getLogger().log(3, LogCategory.BULK, ExceptionText.getMessage(ex));
				// Unlike the DELETE in clearRows, a failed CREATE is logged and then rethrown.
				throw ex;
			} finally {
				if (reader != null)
					reader.close();

				if (set != null)
					set.close();
			}
		}
	}

	/**
	 * Creates the last result table if it doesn't exist.
	 * 
	 * @throws Exception
	 */
	public void createResultsTable() throws Exception {
		connection.getLogger().log(3, LogCategory.BULK, "Create BulkRows Results table.");

		// create the dynamic columns
		List<ColumnInfo> dynamicColumns = getColumns();

		// call create table
		createTable(UpdateCache.lastResultTable, dynamicColumns.toArray(new ColumnInfo[dynamicColumns.size()]));
	}

	/**
	 * Builds a new array on every call: the five status columns come first, then the given columns
	 * in order. For example, two input columns give seven entries, and null input gives only the
	 * five.
	 */
	public ColumnInfo[] buildResultColumns(ColumnInfo[] columns) throws Exception {
		List<ColumnInfo> newColumns = new ArrayList<ColumnInfo>();

		newColumns.add(new ColumnInfo(0, null, null, lastResultInfoName, successColumn, 16, 1, 1, 0, false, false, false, true, false, false, false, null, null, null));
		newColumns.add(new ColumnInfo(1, null, null, lastResultInfoName, errorStatusCodeColumn, 12, 10, 10, 0, false, false, false, true, false, false, false, null, null, null));
		newColumns.add(new ColumnInfo(2, null, null, lastResultInfoName, errorMessageColumn, 12, 2000, 2000, 0, false, false, false, true, false, false, false, null, null, null));
		newColumns.add(new ColumnInfo(3, null, null, lastResultInfoName, errorDescriptionColumn, 12, 2000, 2000, 0, false, false, false, true, false, false, false, null, null, null));
		newColumns.add(new ColumnInfo(4, null, null, lastResultInfoName, affectedRowsName, 4, 10, 11, 0, false, false, false, true, false, false, false, null, null, null));

		if (columns != null)
			for (ColumnInfo column : columns)
				newColumns.add(column);

		return newColumns.toArray(new ColumnInfo[newColumns.size()]);
	}

	/**
	 * Creates the last result table if it doesn't exist.
	 *
	 * @throws Exception
	 */
	public void createResultsTable(ColumnInfo[] inputColumns) throws Exception {
		// The plain name carries no suffix, so this table is created on the default data access.
		createTable("LastResultInfo", buildResultColumns(inputColumns));
	}

	/**
	 * Returns true if the given table exists.
	 * 
	 * @param name
	 * @return true if the table exists.
	 * @throws Exception
	 */
	public boolean tableExists(String name) throws Exception {
		return tableExists(SqlTable.createBuilder(name).build());
	}

	/**
	 * The table counts as present only when the resolved access returns at least one column for
	 * it.
	 */
	public boolean tableExists(SqlTable inputTable) throws Exception {
		UpdateCache.TableRef ref = resolveTable(inputTable);

		ColumnInfo[] schema = null;

		try {
			schema = ref.dataAccess.getColumns(ref.table.getCatalog(), ref.table.getSchema(), ref.table.getName(), null);
		} catch (Exception ex) {
			// Any lookup failure is reported as the table being absent rather than propagated.
			return false;
		}

		if (schema != null && schema.length > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Drops the given table.
	 * 
	 * @param name
	 * @throws Exception
	 */
	public void dropTable(String name) throws Exception {
		dropTable(SqlTable.createBuilder(name).build());
	}

	/**
	 * Drops the given table.
	 * 
	 * @param table
	 * @throws Exception
	 */
	public void dropTable(SqlTable table) throws Exception {
		connection.getLogger().log(3, LogCategory.BULK, "Drop BulkRows table:" + table.getFullName());

		UpdateCache.TableRef ref = resolveTable(table);
		// A cache table is removed from its access if present and the method returns, so no DROP
		// statement is run for it.
		if (ref.dataAccess instanceof CacheDataAccess) {
			CacheDataAccess cda = (CacheDataAccess) ref.dataAccess;
			ColumnRegistry src = cda.getCachedTable(ref.table);
			if (src != null)
				cda.removeTable(src);
			return;
		}

		String sql = "DROP TABLE " + getFullName(ref);

		IResultSet set = null;
		IDataStatement stmt = null;

		try {
			stmt = ref.dataAccess.createStatement(new SQLQuery(SqlParser.Parse(sql), 1));
			set = ref.dataAccess.executeQuery(stmt, null, 0);
		} catch (Exception ex) {
			connection.getLogger().log(3, LogCategory.BULK, ExceptionText.getMessage(ex));
			// A failed DROP is logged and rethrown.
			throw ex;
		} finally {
			if (set != null)
				set.close();

			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Returns the columns schema associated with table.
	 * 
	 * @param catalog
	 * @param schema
	 * @param table
	 * @return
	 * @throws Exception
	 */
	public ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception {
		// The table name passes through resolveTable, so a #CACHE suffix reads the column schema
		// from the cache.
		SqlTable s = SqlTable.createBuilder(catalog, schema, table).build();

		UpdateCache.TableRef ref = resolveTable(s);
		ColumnInfo[] columns = ref.dataAccess.getColumns(ref.table.getCatalog(), ref.table.getSchema(), ref.table.getName(), null);

		return columns;
	}

	public void initialize() {

	}

	/**
	 * Returns a column writer over the LastResultInfo cache table, or null when the default data
	 * access is not a cache. Any failure is wrapped in a ConnectorException.
	 */
	public ColumnWriter2 toRowSet() throws ConnectorException {
		try {
			UpdateCache.TableRef tr = resolveTable(lastResultTable);

			// The plain name resolves to the default data access, so this returns a writer only
			// when that access is itself a cache.
			if (!(tr.dataAccess instanceof CachedTableSource))
				return null;

			CacheDataAccess cda = (CacheDataAccess) tr.dataAccess;
			ColumnRegistry table = cda.findTable(lastResultTable, true);

			// Columns are added only while the table has no name index, which keeps repeated calls
			// from adding the status and input columns twice.
			if (table.getNameIndex() == null) {
				// add the columns
				List<ColumnInfo> columns = connection.getUpdateCache().getColumns();

				int count = columns.size();
				for (int x = 0; x < count; x++) {
					table.addColumn(columns.get(x));
				}
			}

			// create a row writer
			return new ColumnWriter2(table);
		} catch (Exception ex) {
			throw new ConnectorException("", StringUtils3.getErrorMessage(ex), ex);
		}
	}

	/**
	 * Holds the resolved pair of data access and suffix-free table, plus that table's full name.
	 */
	class TableRef {
		public final IDataAccess dataAccess;
		public final SqlTable table;
		public final String fullName;

		public TableRef(IDataAccess da, SqlTable table, String fullName) {
			this.dataAccess = da;
			this.table = table;
			this.fullName = fullName;
		}
	}

	/**
	 * Looks only at the text after the last '#'. For example, Orders#CACHE resolves to Orders on
	 * the cache access, Orders#TEMP resolves to Orders on the default access, and Orders#X keeps
	 * its full name on the default access.
	 */
	private UpdateCache.TableRef resolveTable(SqlTable table) throws Exception {
		IDataAccess da = null;
		String tableName = table.getName();
		int index = tableName.lastIndexOf("#");
		if (index > -1) {
			// remove the suffix
			String extension = tableName.substring(index + 1);
			if (StringUtils3.matchesIgnoreCase(extension, "TEMP")) {
				tableName = tableName.substring(0, index);
			} else if (StringUtils3.equalsIgnoreCase(extension, "CACHE")) {
				da = connection.getCacheDataAccess(false);
				tableName = tableName.substring(0, index);
			}
		}

		// Every name except one ending in #CACHE falls through to the connection's default data
		// access.
		if (da == null)
			da = connection.getDataAccess();

		SqlTable outputTable = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), tableName).build();
		String fullName = outputTable.getFullName();
		return new TableRef(da, outputTable, fullName);
	}

	/**
	 * Fails when the cache table does not exist. Otherwise it registers the row's names as columns
	 * first, then sizes the vector to the registry, so each registered column has a slot and
	 * columns the row lacks stay null.
	 */
	private void writeRows(UpdateCache.TableRef ref, ResultRow row) throws Exception {
		CachedTableSource cache = (CachedTableSource) ref.dataAccess;
		ColumnRegistry registry = cache.getCachedTable(ref.table);

		if (registry == null)
			throw new ConnectorException("", ErrorFactory4.format("The table [{0}] does not exist.", new Object[]{ref.table.getName()}));

		// determine the columns to use
		if (row.isStructured()) {
			// Structured rows map each name to a value position, and each value is read from row 0
			// at that position.
			HashMap<String, Integer> dic = row.getAttributeMap();

			// create a column for each entry
			for (String name : dic.keySet())
				registry.addColumnName(name);

			// add the row
			@SuppressWarnings("rawtypes")
			Vector r = new Vector(registry.size());
			r.setSize(registry.size());

			for (String name : dic.keySet()) {
				int columnIndex = registry.getColumnIndex(name);
				r.set(columnIndex, row.getValueAt(0, dic.get(name).intValue()));
			}

			registry.addEncodedRow(r);
		} else {
			// add the columns
			String[] cols = row.getAllNames();

			// add the columns
			int len = cols.length;
			// For rows that are not structured, values are read by name with getAttribute, in the
			// order given by getAllNames.
			for (int x = 0; x < len; x++)
				registry.addColumnName(cols[x]);

			// add the row
			@SuppressWarnings("rawtypes")
			Vector r = new Vector(registry.size());
			r.setSize(registry.size());

			// loop through each column and set the value
			for (int x = 0; x < len; x++) {
				int columnIndex = registry.getColumnIndex(cols[x]);
				r.set(columnIndex, row.getAttribute(cols[x]));
			}

			registry.addEncodedRow(r);
		}
	}

	private static String quoteName(UpdateCache.TableRef tr, String name) throws Exception {
		SqlBuilder builder = SqlBuilder.createBuilder();
		return builder.getBuildOptions().quoteIdentifier(name);
	}

	/**
	 * Passes square brackets as the identifier delimiters, matching the [column] quoting used in
	 * the INSERT and UPDATE text.
	 */
	private static String getFullName(UpdateCache.TableRef tr) throws Exception {
		return tr.table.getFullName('[', ']');
	}

	/**
	 * Only type code 16 is converted. The values 1, y, yes, true and T (case-insensitive) become
	 * true, any other string becomes false, and every other type returns the string unchanged.
	 */
	private Object convertValue(String value, int type, int size) throws ConnectorException {
		if (type == 16) {
			if (value.equals("1") || value.equalsIgnoreCase("y") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("T")) {
				return true;
			} else {
				return false;
			}
		}

		return value;
	}
}
