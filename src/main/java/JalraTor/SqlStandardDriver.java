/*
 * JDBC data access that corrects catalog, schema, table and procedure identifiers with
 * normalizeIdentifier before metadata calls, then delegates to the base class. After the base
 * class opens a connection, it applies the rebuild options to the driver. createRebuildOptions
 * derives those options from the storeslowercaseidentifiers and storesuppercaseidentifiers
 * connection properties. createTempTableFrom and mergeTables build normalized SqlTable targets,
 * read column metadata from the temp table through getColumns, and hand DDL and merging to
 * ColumnUtils. Failures are rethrown as ErrorFactory4 errors labelled with getDataAccessName.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;

import java.sql.ResultSet;
import java.util.HashMap;

public class SqlStandardDriver extends JdbcDataAccess {

	public SqlStandardDriver(IDataConnection connection) {
		super(connection);
	}

	@Override
	protected void openConnection(boolean open) throws Exception {
		//Call base codes to open connection first.
		super.openConnection(open);

		//Apply settings after open a connection.
		driver.apply(rebuildOptions);
	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		// The live jdbcConnection is needed before its metadata can be queried.
		ensureConnected();
		log2(5, "Invoking getCatalogs()", new Object[0]);
		ResultSet rs = jdbcConnection.getMetaData().getCatalogs();
		return readCatalogs(new ResultSetReader(rs));
	}

	@Override
	public SchemaInfo[] getSchemas(String catalogName) throws Exception {
		ensureConnected();
		// The catalog is normalized before logging, so the log shows the value actually passed to
		// JDBC. A null schema pattern means JDBC does not narrow the schemas by name.
		catalogName = normalizeIdentifier(catalogName);
		log2(5, "Invoking getSchemas({0})", new Object[]{catalogName});
		ResultSet rs = jdbcConnection.getMetaData().getSchemas(catalogName, null);
		return readSchemas(new ResultSetReader(rs), catalogName);
	}

	@Override
	public ColumnInfo[] getColumns(String catalog, String schema, String table, String filter) throws Exception {

		//Correct the identifier to match the metadata in data store.
		catalog = normalizeIdentifier(catalog);
		schema = normalizeIdentifier(schema);
		table = normalizeIdentifier(table);

		return super.getColumns(catalog, schema, table, filter);
	}

	@Override
	public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {

		//Correct the identifier to match the metadata in data store.
		catalog = normalizeIdentifier(catalog);
		schema = normalizeIdentifier(schema);
		table = normalizeIdentifier(table);

		return super.getIndexes(catalog, schema, table);
	}

	@Override
	public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {

		//Correct the identifier to match the metadata in data store.
		catalog = normalizeIdentifier(catalog);
		schema = normalizeIdentifier(schema);
		procedure = normalizeIdentifier(procedure);

		return super.getProcedureParameters(catalog, schema, procedure);
	}

	@Override
	public BatchResult writeResultSet(IResultSet rs, SqlTable tempTable, WriteOptions settings) throws Exception {
		// The flag change below is made on the copy() result instead of on the passed-in settings.
		settings = settings.copy();

		//Turn off column data type alteration (flag 0x20) when flag 1 is set.
		if (settings.hasQueryFlag(1) && settings.hasDelimiterFlag(32)) {
			// Only bit 0x20 (the 32 tested above) is cleared, for example 0x25 becomes 0x05, so
			// the other delimiter bits are kept.
			settings.delimiterChar &= ~0x20;
			logWithModule(2, LogCategory.DATA_ACCESS.withConnId(getConnectionId()), "The column data type alteration is disabled.", new Object[0]);
		}

		return super.writeResultSet(rs, tempTable, settings);
	}

	@Override
	public SqlTable createTempTableFrom(SqlTable tempTable, SqlTable original, boolean deleteTheSameTempTable, WriteOptions settings) throws Exception {

		//Prepare a temp table with replacing some Special Chars.
		String sourceTempTableName = normalizeIdentifier(replaceParentheses(original.getName()));

		// The new table keeps the original's normalized catalog and schema under the sanitized
		// name. It is built before the try block so the error message can name it.
		SqlTable destTable = SqlTable.createBuilder(normalizeIdentifier(original.getCatalog()),
				normalizeIdentifier(original.getSchema()), sourceTempTableName).build();

		//Drop if the flag has been set.
		if (deleteTheSameTempTable) {
			//Delete the same temp table first.
			String fullTempTableName = buildTableName(destTable);
			String sql = StringUtils3.format("DROP TABLE IF EXISTS {0}", fullTempTableName);
			SqlParser parser = new SqlParser(sql, null, StatementType.UNKNOWN);
			try {
				runQuery(new SQLQuery(parser, 1), null, 0);
			} catch (Exception e) {
				log2(2, "Unable to drop the temp table[{0}], error: {1}", new Object[]{fullTempTableName, StringUtils3.errorMessage(e)});
			}
		}

		try {
			if (tempTable == null || StringUtils.isEmpty(tempTable.getName())
					|| destTable == null || StringUtils.isEmpty(destTable.getName())) {
				throw new Exception("Lack of the original table name or temp table name.");
			}

			// Column layout comes from tempTable through the overridden getColumns, which
			// normalizes its identifiers. With no columns, nothing is created.
			ColumnInfo[] sourceColumns = getColumns(tempTable.getCatalog(), tempTable.getSchema(), tempTable.getName(), null);
			if (sourceColumns == null || sourceColumns.length < 1) {
				throw new Exception("Lack of the column information.");
			}

			ColumnUtils.createTable(this, destTable, sourceColumns, null, null, settings);

		} catch (Exception e) {
			// Any failure from validation, column lookup or table creation, including the
			// exceptions thrown just above, is rewrapped with destTable's full name and the
			// cause's message.
			throw ErrorFactory4.create(getDataAccessName(), "Failed to create the temp table '{0}'. Error message: [{1}].",
					new Object[]{destTable == null ? "" : destTable.getFullName(), StringUtils3.errorMessage(e)});
		}

		// Callers receive destTable, the sanitized and normalized table, not the tempTable they
		// passed in.
		return destTable;
	}

	@Override
	public void mergeTables(SqlTable temptable, SqlTable destinationTable, WriteOptions settings) throws Exception {
		// With a name missing, the message uses UNKNOWN placeholders because the names cannot be
		// reported.
		if (temptable == null || StringUtils.isEmpty(temptable.getName())
				|| destinationTable == null || StringUtils.isEmpty(destinationTable.getName())) {
			throw ErrorFactory4.create(getDataAccessName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
					new Object[]{"UNKNOWN", "UNKNOWN", "Both the source table name and the temp table name are required."});
		}

		ColumnInfo[] destColumns = null;
		Exception exception = null;
		// Destination identifiers are normalized into a new SqlTable, which is used both for the
		// merge and in error messages.
		String destTableName = normalizeIdentifier(destinationTable.getName());
		SqlTable table = SqlTable.createBuilder(normalizeIdentifier(destinationTable.getCatalog()),
				normalizeIdentifier(destinationTable.getSchema()), destTableName).build();
		try {
			// The column list is read from the temp table and later passed to mergeTable as the
			// columns to merge.
			destColumns = getColumns(temptable.getCatalog(), temptable.getSchema(), temptable.getName(), null);
		} catch (Exception e) {
			exception = e;
		} finally {
			// This check sits in finally, so a lookup exception and an empty or null result both
			// raise the same merge error. The caught exception's message is used when there is
			// one, and a fixed text when there is not.
			if (destColumns == null || destColumns.length == 0) {
				throw ErrorFactory4.create(getDataAccessName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
						new Object[]{temptable.getFullName(), buildTableName(table),
						exception != null ? StringUtils3.errorMessage(exception) : "Failed to retrieve the source table schema"});
			}

		}

		//Merge the table after retrieving the required metadata info.
		try {
			ColumnUtils.mergeTable(this, temptable, destColumns, table, settings);
		} catch (Exception e) {
			throw ErrorFactory4.create(getDataAccessName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
					new Object[]{temptable.getFullName(), buildTableName(table), StringUtils3.errorMessage(e)});
		}

	}

	/**
	 * Only fullPath is used to load the driver; platformPath and extraPropertyMap are ignored.
	 */
	@Override
	protected DriverLoader createDriver(String fullPath, String platformPath, HashMap<String, String> extraPropertyMap) throws Exception {
		return DriverLoader.load(fullPath);
	}

	@Override
	protected String buildConnectionString(HashMap<String, String> connectionProperties) throws Exception {
		return null;
	}

	@Override
	protected DataAccessHelper createQueryModifier() {
		return null;
	}

	/**
	 * Every type name is reported as a local date-time type, whatever typeName holds.
	 */
	@Override
	protected boolean isLocalDateTimeType(String typeName) {
		return true;
	}

	@Override
	public RebuildOptions createRebuildOptions() throws Exception {
		// The identifier-case setters are applied to the clone() result instead of the base
		// options object.
		RebuildOptions options = super.createRebuildOptions().clone();

		String storesLowercaseIdentifiers = getConnectionProperty("storeslowercaseidentifiers");
		String storesUppercaseIdentifiers = getConnectionProperty("storesuppercaseidentifiers");

		// Each property falls back to false, the default passed to toBoolean when it cannot supply
		// a value.
		options.setStoresLowercaseIdentifiers(StringUtils3.toBoolean(storesLowercaseIdentifiers, false));
		options.setStoresUpperCaseIdentifiers(StringUtils3.toBoolean(storesUppercaseIdentifiers, false));

		return options;
	}

	/**
	 * Null or empty names are returned unchanged. Otherwise only '(' and ')' are replaced, so the
	 * length stays the same.
	 */
	private String replaceParentheses(String tableName) {
		if (StringUtils.isEmpty(tableName)) {
			return tableName;
		}

		StringBuilder builder = new StringBuilder();
		for (int n = 0; n < tableName.length(); n++) {
			char temp = tableName.charAt(n);
			if (temp == '(' || temp == ')') {
				builder.append('_');
			} else {
				builder.append(temp);
			}
		}

		return builder.toString();
	}

	@Override
	public String getDataAccessName() {
		// A non-empty providername connection property replaces the default name used in error
		// messages.
		String providerName = getConnectionProperty("providername");
		if (!StringUtils.isEmpty(providerName)) {
			return providerName;
		}
		return "SQLStandardDriver";
	}

	@Override
	public String getDefaultSchema() {
		return "SQLStandardDataAccess";
	}
}
