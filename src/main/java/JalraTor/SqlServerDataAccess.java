/*
 * Adapts a generic connector to SQL Server. It declares the server's type catalogue, turns parsed
 * statements into SQL Server text, converts values before they are written, and picks how table
 * changes are read. onTable probes a table for change data capture and then for change tracking,
 * and stores the outcome in useChangeDataCapture. createTransferContext reads that flag once to
 * build and cache its helper. modifyStatement turns rename actions into sp_rename calls and sends
 * every other statement through buildQuery, which wraps offset paging in a ROW_NUMBER subquery.
 */
package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ReNameColumnAction;
import cdata.sql.ReNameTableAction;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SortOrder;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlParser;
import cdata.sql.SqlPassThroughStatement;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.TableInfo;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Vector;

public class SqlServerDataAccess extends BaseConnector {

	private static final String timeFormat = "HH:mm:ss.S";
	/**
	 * Driver class that parseKeyProperties compares against and that createDriver loads, whatever
	 * class name the caller passes in.
	 */
	public static final String driverClassName = "cdata.jdbc.sql.SQLDriver";
	/**
	 * Bounds for the timestamps that convertValue accepts. They are set once in the static
	 * initializer below and shared by all instances.
	 */
	private static Timestamp maxDate, minDate;
	/**
	 * Change reader built on the first createTransferContext call and returned as is on every
	 * later call.
	 */
	private BinlogSource helper;
	/**
	 * True selects the change data capture helpers and false the change tracking ones. It starts
	 * as true and is overwritten by each successful onTable call.
	 */
	private boolean useChangeDataCapture = true;

	static {
		try {
			// Both bounds are parsed with this one pattern, so they are instants in the JVM
			// default time zone. The numeric month and day fields also accept the single-digit
			// values in the minimum string.
			SimpleDateFormat sf = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			maxDate = new Timestamp(sf
					.parse("9999/12/31 23:59:59").getTime());
			minDate = new Timestamp(sf.parse(
					"1753/1/1 00:00:00").getTime());
		} catch (Exception e) {
		}
	}
	
	public SqlServerDataAccess(IDataConnection dataConnection) {
		super(dataConnection);
	}
	
	/**
	 * Returns true if the given driver class name is this connector's driver.
	 */
	public static boolean parseKeyProperties(String driverClass) {
		if (StringUtils.isEmpty(driverClass))
			return false;
		
		return StringUtils3.equalsExact(driverClass, driverClassName);
	}
	
	@Override
	public ParseSettings getSchemaModel() {
		// Starts from the base model and overrides only these fields. The result is also stored in
		// the inherited capabilities field, so later reads of that field see the SQL Server
		// settings.
		capabilities = super.getSchemaModel();
		capabilities.groupByColumns = new String[] { "databasename", "server", };
		capabilities.catalogMode = ParseSettings.CATALOG_MODE_DATABASE;
		capabilities.supportsAlterTable = true;
		capabilities.supportsRename = true;
		return capabilities;
	}

	@Override
	public String getDefaultSchema() {
		return "CDataSQLServerDataAccess";
	}

	/**
	 * Creates the BinlogSource on first use and caches it. The choice depends
	 * on whether change data capture is in use and on the replicate flag.
	 * 
	 * @return BinlogSource
	 */
	@Override
	public BinlogSource createTransferContext(boolean replicate, 
			boolean addOnActionColumn, boolean useCaptureTable) {
		// The first call fixes the strategy for the life of this object. Later calls return the
		// cached helper even if the arguments or useChangeDataCapture have changed since.
		// onTable should therefore run before the first call.
		if (helper == null) {
			// Four outcomes: capture with replicate gives ChangeDataCaptureHelper, capture without
			// replicate gives ChangeTrackingHelper, no capture with replicate gives
			// ChangeTrackingQueryBuilder, and neither gives SyncQueryBuilder. addOnActionColumn
			// and useCaptureTable reach only the two replicate helpers.
			if (useChangeDataCapture) {
				if (replicate) {
					helper = new ChangeDataCaptureHelper(this, addOnActionColumn, useCaptureTable);
				} else {
					helper = new ChangeTrackingHelper(this);
				}
			} else {
				if (replicate) {
					helper = new ChangeTrackingQueryBuilder(this, addOnActionColumn, useCaptureTable);
				} else {
					helper = new SyncQueryBuilder(this);
				}
			}
		}
		return helper;
	}

	@Override
	public String modifyStatement(SqlStatement originalStatement) throws Exception {
		// Only ALTER TABLE renames of a table or a column become stored procedure calls. Every
		// other statement, including other ALTER TABLE actions, goes through the parser path
		// below.
		if (originalStatement != null
				&& originalStatement instanceof SqlAlterTableStatement) {
			SqlAlterTableStatement stmt = (SqlAlterTableStatement) originalStatement;
			if (stmt.getAlterTableAction() instanceof ReNameTableAction) {
				ReNameTableAction action = (ReNameTableAction) stmt
						.getAlterTableAction();
				// Both names sit inside N'...' literals, so escapeQuotes doubles any single quote;
				// for example, a target name O'Neil becomes N'O''Neil'. The old name comes from
				// buildTableName and the new one from normalizeIdentifier.
				String query = StringUtils3.format(
						"EXEC sp_rename N'{0}', N'{1}'",
						new String[] {
								escapeQuotes(this.buildTableName(stmt.getTable())),
								escapeQuotes(normalizeIdentifier(action
										.getNameToTable().getName())) });
				return query;
			} else if (stmt.getAlterTableAction() instanceof ReNameColumnAction) {
				ReNameColumnAction action = (ReNameColumnAction) stmt.getAlterTableAction();
				// sp_rename needs the column qualified by its table. The old name is therefore the
				// built table name, a dot, and the column bracketed by quoteIdentifier and then
				// passed through quoteIdentifierWithDot. Escaping runs on the joined string, so
				// quotes in either part are doubled.
				String oldColName = escapeQuotes(buildTableName(stmt.getTable())
						+ "."
						+ rebuildOptions
								.quoteIdentifierWithDot(quoteIdentifier(action
										.getSrcColumn().getColumnName())));
				String newColName = escapeQuotes(normalizeIdentifier(action.getNameToColumn().getColumnName()));
				// The 'COLUMN' argument tells sp_rename that the object is a column, not a table.
				String result = StringUtils3.format("EXEC sp_rename N'{0}', N'{1}', 'COLUMN'",
						new String[] { oldColName, newColName });
				return result;
			}
		}

		// When queryModifier is set, it edits the parsed statement before a fresh
		// SqlServerDialect2 renders it through buildQuery.
		SqlParser parser = new SqlParser(originalStatement);
		if (queryModifier != null)
			queryModifier.modify(parser);
		SqlServerDialect2 dialect = new SqlServerDialect2();
		String sql = buildQuery(parser, rebuildOptions, dialect);

		return sql;
	}

	/**
	 * Doubles each single quote so the text can sit inside a T-SQL string literal; for example,
	 * ab'c becomes ab''c. Null and empty input are returned as given.
	 */
	private String escapeQuotes(String source) {
		if (StringUtils.isEmpty(source))
			return source;
		StringBuilder sb = new StringBuilder();
		char[] chars = source.toCharArray();
		for (int i = 0; i < source.length(); i++) {
			char c = chars[i];
			if (c == '\'')
				sb.append(c);
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Wraps the name in square brackets via SqlServerDialect2.encodeIdentifier. If encoding
	 * throws, the error is logged at level 2 and the raw name is returned unchanged.
	 */
	private String quoteIdentifier(String identity) {
		try {
			SqlServerDialect2 handle = new SqlServerDialect2();
			return handle.encodeIdentifier(identity, "[", "]");
		} catch (Exception e) {
			log2(2,
					"Unable to encode identity '{0}' string. Error: {1}",
					new Object[] { identity, e.getMessage() });
		}
		return identity;
	}

	@Override
	public void onTable(SqlTable tableToValidate)
			throws ConnectorException {
		// Capture is checked before tracking, so a table with both features enabled is read
		// through change data capture.
		if (isChangeDataCaptureEnabled(tableToValidate)) {
			this.useChangeDataCapture = true;
			log2(2, "Verified ChangeDataCapture is enabled for "
					+ tableToValidate.getFullName(), new Object[0]);
		} else if (isChangeTrackingEnabled(tableToValidate)) {
			this.useChangeDataCapture = false;
			log2(2, "Verified ChangeTracking is enabled for "
					+ tableToValidate.getFullName(), new Object[0]);
		} else {
			// With neither feature enabled, validation fails and useChangeDataCapture keeps
			// whatever value it had before.
			throw new ConnectorException("Replicate", 
					"Please enable the SQL Server Change Data Capture or SQL Server Change Tracking"
					+" When ReplicationType is set to ChangeDataCapture");
		}
	}

	@Override
	protected DriverLoader createDriver(String className, String url,
			HashMap<String, String> jdbcProperties) throws Exception {
		// The driver loaded is always driverClassName, whatever className, url or jdbcProperties
		// are passed.
		return DriverLoader.load(driverClassName);
	}

	@Override
	protected Vector createDataTypeList() {
		Vector typeList = new Vector();
		
		// Stays 0 when the version lookup throws. That sends every version test below to its older
		// branch: image for binaries, datetime2 for date and time, and no MAX or XML entries.
		int serverVersion = 0;
		
		try {
			serverVersion = getServerVersion().low;
		} catch (Exception e)
		{
			log2(2, "[Sql Server] Retrieveing server version is failed. Error:{0}",
					new Object[] { StringUtils3.stackTraceOf(e) });
		}
		
		// Each block below allocates a new TypeInfo2 before filling it in. The list holds
		// references, so refilling ti without a new instance would change the entry already added.
		TypeInfo2 ti;

		// NVARCHAR
		ti = new TypeInfo2();
		ti.typeName = "nvarchar";
		ti.dataType = Types.VARCHAR;
		// The bounded entry caps length at 4000 and has supportsMax false. The unbounded nvarchar
		// entries with Integer.MAX_VALUE are added only when the version is above 8.
		ti.maxPrecision = 4000;
		ti.createFormat = "nvarchar({0})";
		ti.createParams = "length";
		ti.providerType = "VARCHAR";
		ti.supportsMax = false;
		ti.useMaxSize = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		ti.aliases = new String[] { "nvarchar", "varchar" };
		typeList.add(ti);

		// NCHAR
		ti = new TypeInfo2();
		ti.typeName = "nchar";
		ti.dataType = Types.CHAR;
		ti.maxPrecision = 4000;
		ti.createFormat = "nchar({0})";
		ti.createParams = "length";
		ti.providerType = "CHAR";
		ti.supportsMax = false;
		ti.useMaxSize = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		ti.aliases = new String[] { "char", "nchar" };
		typeList.add(ti);

		if (serverVersion > 8) {
			// NVARCHAR(MAX)
			ti = new TypeInfo2();
			ti.typeName = "nvarchar";
			ti.dataType = Types.VARCHAR;
			ti.maxPrecision = Integer.MAX_VALUE;
			ti.createFormat = "nvarchar";
			ti.createParams = "max length";
			ti.providerType = "VARCHAR";
			ti.supportsMax = true;
			ti.useMaxSize = true;
			ti.defaultPrecision = null;
			ti.defaultScale = null;
			ti.aliases = new String[] { "nvarchar", "varchar", "char", "nchar" };
			typeList.add(ti);

			// This second unbounded entry keeps CHAR as its JDBC type but records VARCHAR as
			// baseDataType, so fixed-length character columns also get an unbounded nvarchar
			// entry.
			ti = new TypeInfo2();
			ti.typeName = "nvarchar";
			ti.baseDataType = Types.VARCHAR;
			ti.dataType = Types.CHAR;
			ti.maxPrecision = Integer.MAX_VALUE;
			ti.createFormat = "nvarchar";
			ti.createParams = "max length";
			ti.providerType = "CHAR";
			ti.supportsMax = true;
			ti.useMaxSize = true;
			ti.defaultPrecision = null;
			ti.defaultScale = null;
			ti.aliases = new String[] { "nvarchar", "varchar", "char", "nchar" };
			typeList.add(ti);

			ti = new TypeInfo2();
			ti.typeName = "XML";
			// XML uses the code 65537 for both dataType and baseDataType, the same code that
			// passThroughType returns for XML names.
			ti.baseDataType = 65537;
			ti.dataType = 65537;
			ti.maxPrecision = Integer.MAX_VALUE;
			ti.createFormat = "XML";
			ti.createParams = null;
			ti.providerType = "XML";
			ti.supportsMax = true;
			ti.useMaxSize = true;
			ti.defaultPrecision = null;
			ti.defaultScale = null;
			typeList.add(ti);
		}

		// BIT
		ti = new TypeInfo2();
		ti.typeName = "bit";
		ti.dataType = Types.BOOLEAN;
		ti.maxPrecision = 1;
		ti.createFormat = "bit";
		ti.createParams = null;
		ti.providerType = "BIT";
		ti.supportsMax = true;
		ti.useMaxSize = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		ti.aliases = new String[] { "bit" };
		typeList.add(ti);

		if (serverVersion > 8) {
			// BINARY
			ti = new TypeInfo2();
			// From version 9 on, binary data gets bounded binary(n) and varbinary(n) entries plus
			// unbounded varbinary entries under both BINARY and VARBINARY.
			ti.typeName = "binary";
			ti.dataType = Types.BINARY;
			ti.maxPrecision = 8000;
			ti.createFormat = "binary({0})";
			ti.createParams = "length";
			ti.providerType = "BINARY";
			ti.supportsMax = false;
			ti.useMaxSize = true;
			ti.defaultPrecision = null;
			ti.defaultScale = null;
			typeList.add(ti);

			// VARBINARY(MAX)
			ti = new TypeInfo2();
			ti.typeName = "varbinary";
			ti.dataType = Types.BINARY;
			ti.maxPrecision = Integer.MAX_VALUE;
			ti.createFormat = "varbinary";
			ti.createParams = "max length";
			ti.providerType = "BINARY";
			ti.supportsMax = true;
			ti.useMaxSize = true;
			ti.defaultPrecision = null;
			ti.defaultScale = null;
			typeList.add(ti);

			// VARBINARY
			ti = new TypeInfo2();
			ti.typeName = "varbinary";
			ti.dataType = Types.VARBINARY;
			ti.maxPrecision = 4000;
			ti.createFormat = "varbinary({0})";
			ti.createParams = "length";
			ti.providerType = "VARBINARY";
			ti.supportsMax = false;
			ti.useMaxSize = true;
			ti.defaultPrecision = null;
			ti.defaultScale = null;
			ti.aliases = new String[] { "image", "varbinary" };
			typeList.add(ti);

			// VARBINARY(MAX)
			ti = new TypeInfo2();
			ti.typeName = "varbinary";
			ti.dataType = Types.VARBINARY;
			ti.maxPrecision = Integer.MAX_VALUE;
			ti.createFormat = "varbinary";
			ti.createParams = "max length";
			ti.providerType = "VARBINARY";
			ti.supportsMax = true;
			ti.useMaxSize = true;
			ti.defaultPrecision = null;
			ti.defaultScale = null;
			ti.aliases = new String[] { "image", "varbinary" };
			typeList.add(ti);
		} else {
			// BINARY
			ti = new TypeInfo2();
			// Older servers get only image, with no length parameter, for both the BINARY and
			// VARBINARY provider types.
			ti.typeName = "image";
			ti.dataType = Types.BINARY;
			ti.maxPrecision = Integer.MAX_VALUE;
			ti.createFormat = "image";
			ti.createParams = null;
			ti.providerType = "BINARY";
			ti.supportsMax = true;
			ti.useMaxSize = true;
			ti.defaultPrecision = null;
			ti.defaultScale = null;
			ti.aliases = new String[] { "image", "binary" };
			typeList.add(ti);

			// VARBINARY
			ti = new TypeInfo2();
			ti.typeName = "image";
			ti.dataType = Types.BINARY;
			ti.maxPrecision = Integer.MAX_VALUE;
			ti.createFormat = "image";
			ti.createParams = null;
			ti.providerType = "VARBINARY";
			ti.supportsMax = true;
			ti.useMaxSize = true;
			ti.defaultPrecision = null;
			ti.defaultScale = null;
			ti.aliases = new String[] { "image", "varbinary" };
			typeList.add(ti);
		}

		// BIGINT
		ti = new TypeInfo2();
		ti.typeName = "bigint";
		ti.dataType = Types.BIGINT;
		ti.maxPrecision = 19;
		ti.createFormat = "bigint";
		ti.createParams = null;
		ti.providerType = "BIGINT";
		ti.supportsMax = true;
		ti.useMaxSize = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		typeList.add(ti);

		// INT
		ti = new TypeInfo2();
		ti.typeName = "int";
		ti.dataType = Types.INTEGER;
		ti.maxPrecision = 10;
		ti.createFormat = "int";
		ti.createParams = null;
		ti.providerType = "INTEGER";
		ti.supportsMax = true;
		ti.useMaxSize = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		typeList.add(ti);

		// SMALLINT
		ti = new TypeInfo2();
		ti.typeName = "smallint";
		ti.dataType = Types.SMALLINT;
		ti.maxPrecision = 5;
		ti.createFormat = "smallint";
		ti.createParams = null;
		ti.providerType = "SMALLINT";
		ti.supportsMax = true;
		ti.useMaxSize = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		typeList.add(ti);

		// TINYINT
		ti = new TypeInfo2();
		ti.typeName = "tinyint";
		ti.baseDataType = Types.TINYINT;
		// TINYINT keeps Types.TINYINT as its base but uses the code 994 and an unsigned provider
		// name. isUnsupportedType also reports tinyint as unsupported.
		ti.dataType = 994;
		ti.maxPrecision = 5;
		ti.createFormat = "tinyint";
		ti.createParams = null;
		ti.providerType = "UNSIGNED TINYINT";
		ti.supportsMax = true;
		ti.useMaxSize = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		typeList.add(ti);

		// REAL
		ti = new TypeInfo2();
		// REAL and FLOAT both map to SQL Server float with an explicit precision: up to 24 for
		// Types.FLOAT and up to 53 for Types.DOUBLE.
		ti.typeName = "float";
		ti.dataType = Types.FLOAT;
		ti.maxPrecision = 24;
		ti.createFormat = "float({0})";
		ti.createParams = "precision";
		ti.providerType = "FLOAT";
		ti.supportsMax = true;
		ti.useMaxSize = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		ti.aliases = new String[] { "float", "real" };
		typeList.add(ti);

		// FLOAT
		ti = new TypeInfo2();
		ti.typeName = "float";
		ti.dataType = Types.DOUBLE;
		ti.maxPrecision = 53;
		ti.createFormat = "float({0})";
		ti.createParams = "precision";
		ti.providerType = "DOUBLE";
		ti.supportsMax = true;
		ti.useMaxSize = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		ti.aliases = new String[] { "double", "float" };
		typeList.add(ti);

		// DECIMAL
		ti = new TypeInfo2();
		ti.typeName = "decimal";
		ti.dataType = Types.DECIMAL;
		ti.maxPrecision = 38;
		// Decimal is the only entry here with defaults (precision 38, scale 0), and it has
		// useMaxSize false. money and numeric are listed among its aliases.
		ti.createFormat = "decimal({0},{1})";
		ti.createParams = "precision, scale";
		ti.providerType = "DECIMAL";
		ti.supportsMax = true;
		ti.useMaxSize = false;
		ti.defaultPrecision = "38";
		ti.defaultScale = "0";
		ti.aliases = new String[] { "decimal", "money", "numeric" };
		typeList.add(ti);

		// DATE
		if (serverVersion > 8) {
			// DATE
			ti = new TypeInfo2();
			// On version 9 and later, DATE and TIME get native date and time(n). The else branch
			// falls back to datetime2(n) with a scale of up to 7.
			ti.typeName = "date";
			ti.dataType = Types.DATE;
			ti.maxPrecision = 3;
			ti.createFormat = "date";
			ti.createParams = null;
			ti.providerType = "DATE";
			ti.supportsMax = true;
			ti.useMaxSize = true;
			ti.defaultPrecision = null;
			ti.defaultScale = null;
			ti.aliases = new String[] { "date" };
			typeList.add(ti);

			// TIME
			ti = new TypeInfo2();
			ti.typeName = "time";
			ti.dataType = Types.TIME;
			ti.maxPrecision = 7;
			ti.createFormat = "time({0})";
			ti.createParams = "scale";
			ti.providerType = "TIME";
			ti.supportsMax = true;
			ti.useMaxSize = false;
			ti.defaultPrecision = null;
			ti.defaultScale = null;
			ti.aliases = new String[] { "time" };
			typeList.add(ti);
		} else {
			// DATE
			ti = new TypeInfo2();
			ti.typeName = "datetime2";
			ti.dataType = Types.DATE;
			ti.maxPrecision = 7;
			ti.createFormat = "datetime2({0})";
			ti.createParams = "scale";
			ti.providerType = "DATE";
			ti.supportsMax = true;
			ti.useMaxSize = false;
			ti.defaultPrecision = null;
			ti.defaultScale = null;
			ti.aliases = new String[] { "date" };
			typeList.add(ti);

			// TIME
			ti = new TypeInfo2();
			ti.typeName = "datetime2";
			ti.dataType = Types.TIME;
			ti.maxPrecision = 7;
			ti.createFormat = "datetime2({0})";
			ti.createParams = "scale";
			ti.providerType = "TIME";
			ti.supportsMax = true;
			ti.useMaxSize = false;
			ti.defaultPrecision = null;
			ti.defaultScale = null;
			ti.aliases = new String[] { "time" };
			typeList.add(ti);
		}

		// UNIQUEIDENTIFIER
		ti = new TypeInfo2();
		ti.typeName = "uniqueidentifier";
		// The code 66647 is also what toJdbcType returns for uniqueidentifier.
		ti.dataType = 66647;
		ti.maxPrecision = 16;
		ti.createFormat = "uniqueidentifier";
		ti.createParams = null;
		ti.providerType = "UUID";
		ti.supportsMax = false;
		ti.useMaxSize = false;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		ti.aliases = new String[] { "uniqueidentifier" };
		typeList.add(ti);

		// TIMESTAMP
		ti = new TypeInfo2();
		ti.typeName = "datetime2";
		ti.dataType = Types.TIMESTAMP;
		ti.maxPrecision = 7;
		ti.createFormat = "datetime2({0})";
		ti.createParams = "scale";
		ti.providerType = "TIMESTAMP";
		ti.supportsMax = true;
		ti.useMaxSize = false;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		ti.aliases = new String[] { "datetime", "datetime2", "smalldatetime" };
		typeList.add(ti);

		// TIMESTAMP_TZ
		ti = new TypeInfo2();
		// The type name and create format both carry a fixed scale of 7, so createParams is null
		// and no value is substituted. The code 132184 sits on TIMESTAMP as its base.
		ti.typeName = "datetimeoffset(7)";
		ti.dataType = 132184;
		ti.baseDataType = Types.TIMESTAMP;
		ti.maxPrecision = 7;
		ti.createFormat = "datetimeoffset(7)";
		ti.createParams = null;
		ti.providerType = "TIMESTAMP_TZ";
		ti.supportsMax = true;
		ti.useMaxSize = true;
		ti.defaultPrecision = null;
		ti.defaultScale = null;
		ti.aliases = new String[] { "datetimeoffset" };
		typeList.add(ti);

		return typeList;
	}

	@Override
	protected SpParameterInfo readProcedureParameterInfo(ResultSetReader rs, String catalog, String schema, String procedure) throws Exception {
		String procedureName = rs.getString("PROCEDURE_NAME");
		String procedureSchema = rs.getString("PROCEDURE_SCHEM", schema);
		String parameterName = rs.getString("COLUMN_NAME");
		// A leading @ is stripped so the stored parameter name is bare; for example, @CustomerId
		// becomes CustomerId.
		String safeParameterName = parameterName.startsWith("@") ? parameterName.substring(1) : parameterName;
		// DATA_TYPE passes through mapJdbcType, which here only delegates to the base class,
		// before the size adjustment and getTypeName use it.
		int sqlType = mapJdbcType(rs.getInt("DATA_TYPE", -99));
		int size = rs.getInt("COLUMN_SIZE", 2000);
		int direction = rs.getInt("COLUMN_TYPE", 0);

		// The @ is put back only inside the bracketed full name; for example, catalog Sales,
		// schema dbo, procedure GetOrders and parameter CustomerId give
		// [Sales].[dbo].[GetOrders].[@CustomerId].
		String name = StringUtils3.format(
				"[{0}].[{1}].[{2}].[@{3}]", 
				new String[] {
						catalog, procedureSchema, procedureName, safeParameterName
				});

		SpParameterInfo info = new SpParameterInfo(
				rs.getInt("ORDINAL_POSITION"),
				name,
				catalog,
				procedureSchema,
				procedureName,
				safeParameterName,
				direction,
				sqlType,
				size,
				JdbcTypes.getSizeAdjusted(sqlType, size),
				rs.getInt("SCALE"),
				StringUtils3.toBoolean(
						rs.getString("IS_NULLABLE"), rs.getInt("NULLABLE") == 1),
						false,
						getTypeName(sqlType),
						rs.getString("REMARKS"),
						null
				);
		return info;
	}

	@Override
	protected boolean isLocalDateTimeType(String type) {
		// With native types on, only datetime and datetime2 count as local date-times, so
		// datetimeoffset does not. With native types off, every type name is treated as local.
		if (this.supportsNativeDataType) {
			return StringUtils3.equalsIgnoreCase(type, "datetime")
					|| StringUtils3.equalsIgnoreCase(type, "datetime2");
		} else {
			return true;
		}
	}

	@Override
	public TypeInfo2 findDataType(String typeName, int jdbcDataType, int size, int decimals, boolean autoIncrement) throws ConnectorException {
		String sourceName = typeName;
		// A BINARY request, matched without regard to case, is looked up as VARBINARY. All other
		// arguments pass through unchanged.
		if (StringUtils3.equalsIgnoreCase(typeName, "BINARY"))
			sourceName = "VARBINARY";

		return super.findDataType(sourceName, jdbcDataType, size, decimals, autoIncrement);
	}

	@Override
	protected boolean isUnsupportedType(String typeName) {
		// Only tinyint, in any letter case, is reported as unsupported.
		if (StringUtils3.equalsIgnoreCase(typeName, "TINYINT")) {
			return true;
		}
		return false;
	}

	@Override
	public void dropTable(SqlTable table, boolean force) throws Exception {
		// The base drop is tried first. Any exception from it is discarded and leads to a second
		// attempt with a generated DROP statement run through runQuery, whose exceptions are
		// discarded too.
		boolean droped = false;
		try {
			super.dropTable(table, force);
			droped = true;
		} catch (Exception e) {
		}

		if (!droped) {
			SqlDropStatement dropE = new SqlDropStatement(null);
			SqlBuilder sqlBuilder;
			SQLQuery query;

			dropE.setTable(table);
			sqlBuilder = SqlBuilder.createBuilder();
			sqlBuilder.setStatement(dropE);

			// The drop statement is rendered by the default builder without a dialect and reparsed
			// into a SQLQuery. The build and parse steps sit outside the inner try.
			query = new SQLQuery(SqlParser.Parse(sqlBuilder.build()), 1);
			try {
				runQuery(query, null, 0);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected int mapJdbcType(int jdbcType) {
		return super.mapJdbcType(jdbcType);
	}

	@Override
	public String getTempKeyword(boolean addSpace) throws Exception {
		// Returns an empty keyword whatever addSpace is.
		return "";
	}

	@Override
	protected AlterHelper createTransferHandler() {
		// Verbosity defaults to 1. A missing or empty property keeps that default, and so does a
		// ConnectorException raised while parsing.
		String verbosityStr = this.dataConnection.getConnectionProperty("Verbosity");
		int verbosity = 1;
		if (!StringUtils.isEmpty(verbosityStr)) {
			try {
				verbosity = StringUtils3.parseInt(verbosityStr, verbosity);
			} catch (ConnectorException e) {}
		}
		return new CacheTableWriter(this, dataConnection.getLogger(), verbosity);
	}

	@Override
	public Object convertValue(Object value, int targetJdbcType, int options)
			throws Exception {
		Object result;
		switch (targetJdbcType) {
		// For TIMESTAMP and DATE the base conversion runs first. Only a Timestamp result is
		// range-checked; any other result type is returned as the base produced it.
		case Types.TIMESTAMP:
		case Types.DATE:
			result = super.convertValue(value, targetJdbcType, options);
			if (result instanceof Timestamp) {
				Timestamp val = (Timestamp) result;
				// The result is compared against maxDate and minDate. When it falls outside,
				// options 3 gives 3 & 1 = 1, so it becomes null; options 2 gives 2 & 1 = 0, so the
				// error is raised with the original value's text.
				if (StringUtils.isAfter(val, maxDate)
						|| StringUtils.isBefore(val, minDate)) {
					// with the lowest option bit set, out-of-range dates become null
					if ((options & 1) > 0) {
						result = null;
					} else {
						throw ErrorFactory4.create(
								"RealDbException",
								"Data time [{0}] does not fall within the expected range.",
								new Object[] { value.toString() });
					}
				}
			}
			break;
		// Binary values are returned as given, without the base conversion.
		case Types.BINARY:
			result = value;
			break;
		// Booleans are sent as the integers 1 and 0. Any other value aimed at a BOOLEAN target,
		// such as a string, is returned unchanged without the base conversion.
		case Types.BOOLEAN:
			result = value;
			if(value instanceof Boolean){
				result = ((Boolean)value) ? 1 : 0;
			}
			break;
		default:
			result = super.convertValue(value, targetJdbcType, options);
			break;
		}
		return result;
	}

	@Override
	protected int passThroughType(String typeName, int jdbcType) {
		
		// XML type names, in any case, map to 65537, the code used by the XML entry in
		// createDataTypeList. Every other name defers to the base class.
		if(StringUtils3.equalsIgnoreCase("XML", typeName)){
			return 65537;
		}
		
		return super.passThroughType(typeName, jdbcType);
	}

	private String buildQuery(SqlParser parser, RebuildOptions options,
			Dialect dialect) throws Exception {
		SqlQueryStatement select = parser.getSelect();

		SqlBuilder builder = SqlBuilder.createBuilder(dialect);
		builder.setBuildOptions(options);

		// The rewrite happens only when both limit and offset are positive. A limit alone or an
		// offset alone is rendered by the dialect builder in the else branch.
		if (select != null && select.getLimit() > 0 && select.getOffset() > 0) {
			// ROW_NUMBER() needs an ordering, so a paged query without ORDER BY is rejected before
			// any SQL is built.
			if (select.getOrderBy().size() <= 0) {
				throw new Exception(
						"SQL Server requires OrderBy clause to be set when Limit is used.");
			}

			int offsetValue = select.getOffset();
			int limitValue = select.getLimit();

			select.setLimitExpr(new SqlValueExpression(SqlValueType.NUMBER,
					select.getLimit() + offsetValue + ""));
			select.setLimitExpr(new SqlValueExpression(SqlValueType.NUMBER,
					limitValue + ""));

			// Paging is emulated with ROW_NUMBER() over the requested ordering
			StringBuilder sb = new StringBuilder();
			// Outer columns are read through RowConstrainedResult and inner ones through
			// InnerQueryResult, both by column alias, so the inner query must expose each selected
			// column under its alias.
			String alias = "RowConstrainedResult";
			String alias2 = "InnerQueryResult";
			SqlCollection<SqlColumn> columns = select.getColumns();
			sb.append("SELECT ").append(buildColumnList(columns, alias, options))
					.append(" FROM (SELECT ROW_NUMBER() OVER (")
					.append(buildOrderBy(select, options)).append(") AS RowNum, ");
			sb.append(buildColumnList(columns, alias2, options)).append(" FROM ");
			// The clone is rendered without ORDER BY, limit or offset, because the ordering moves
			// into the OVER clause and the row range into the outer WHERE.
			SqlQueryStatement queryStmt = (SqlQueryStatement) select.clone();
			queryStmt.setOrderBy(null);
			queryStmt.setLimitExpr(null);
			queryStmt.setOffsetExpr(null);
			sb.append("(").append(builder.build(queryStmt)).append(") AS InnerQueryResult");
			// The range is half-open. With offset 20 and limit 10 it keeps RowNum >= 21 and RowNum
			// < 31, which is rows 21 to 30, since ROW_NUMBER starts at 1.
			sb.append(") AS RowConstrainedResult WHERE RowNum >= ")
					.append(offsetValue + 1).append(" AND RowNum < ")
					.append(limitValue + offsetValue + 1).append(" ORDER BY RowNum");

			return sb.toString();

		} else {
			return builder.build(parser.getStatement());
		}

	}

	/**
	 * Builds owner.alias pairs separated by commas, with each part passed through
	 * quoteIdentifierWithDot. An empty column collection yields an empty string.
	 */
	private String buildColumnList(SqlCollection<SqlColumn> columns,
			String owner, RebuildOptions options) {
		StringBuilder sb = new StringBuilder();
		for (SqlColumn column : columns) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(options.quoteIdentifierWithDot(owner)).append(".")
					.append(options.quoteIdentifierWithDot(column.getAlias()));
		}
		return sb.toString();
	}

	private String buildOrderBy(SqlQueryStatement select, RebuildOptions options) {
		// Only the first item lacks a leading comma, and any order other than Asc becomes DESC.
		// For example, a ascending then b descending gives "ORDER BY a ASC ,b DESC ", with names
		// as quoteIdentifierWithDot renders them.
		String result = "ORDER BY ";
		for (int i = 0; i < select.getOrderBy().size(); i++) {
			String sep = ",";
			SqlOrderSpec spec = select.getOrderBy().get(i);
			String name;

			name = options.quoteIdentifierWithDot(spec.getResolvedColumnName());

			boolean asc = spec.getOrder() == SortOrder.Asc;
			if (i == 0)
				sep = "";
			result += sep + name + (asc ? " ASC " : " DESC ");
		}
		return result;
	}

	/**
	 * Verifies if ChangeTracking is enabled for the provided table
	 * 
	 * @param table
	 *            SqlTable to query
	 * @return true if ChangeTracking is enabled
	 */
	private boolean isChangeTrackingEnabled(SqlTable table) {

		IResultSet rs = null;
		IDataStatement st = null;
		// -1 means no row was read. A returned row replaces it with the object id read as an
		// Integer, so the method reports true when the catalog view returns the table.
		int result = -1;
		try {

			StringBuilder sb = new StringBuilder();
			sb.append(
					"SELECT object_id FROM sys.change_tracking_tables WHERE object_id = OBJECT_ID('")
					.append(escapeQuotes(table.getFullName())).append("')");

			// The table's full name is escaped for the OBJECT_ID string literal. The text then
			// passes through a pass-through statement, the default builder and SqlParser, and runs
			// with an empty parameter collection.
			SqlPassThroughStatement stmt = new SqlPassThroughStatement(null);
			stmt.setSqlText(sb.toString());
			SqlBuilder sqlBuilder = SqlBuilder.createBuilder();
			sqlBuilder.setStatement(stmt);

			SQLQuery query = new SQLQuery(SqlParser.Parse(sqlBuilder.build()),
					1);
			st = createStatement(query);
			rs = executeQuery(st, new QueryParameterCollection(),
					0);

			if (rs.next()) {
				result = ((Integer) rs.getValue(0, Types.INTEGER)).intValue();
			}
		} catch (Exception e) {
			// Errors are logged with their stack trace at level 5, and the table is then treated
			// as not tracked.
			logMessage(StringUtils3.stackTraceOf(e), 5);
		} finally {
			// The result set and the statement are closed in that order, each in its own try, so a
			// failure closing one does not skip the other.
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
				}
			if (st != null)
				try {
					st.close();
				} catch (Exception e) {
				}
		}
		return (result != -1);
	}

	/**
	 * Verifies if ChangeDataCapture is enabled for the provided table
	 * 
	 * @param table
	 *            SqlTable to query
	 * @return true if ChangeDataCapture is enabled
	 */
	private boolean isChangeDataCaptureEnabled(SqlTable table) {

		IResultSet rs = null;
		IDataStatement st = null;
		boolean result = false;
		try {

			// The requested schema and name are replaced by the catalog's spelling only when
			// getTables returns exactly one table. Otherwise the values from the SqlTable are
			// passed on.
			String schm = table.getSchema();
			String tblN = table.getName();
			TableInfo[] tiList = getTables(table.getCatalog(), schm, tblN,
					new String[] { "table" });
			if (tiList != null && tiList.length == 1) {
				schm = tiList[0].getSchemaName();
				tblN = tiList[0].getTableName();
			}

			SqlPassThroughStatement stmt = new SqlPassThroughStatement(null);
			// The system procedure gets the source schema and table name as named parameters. Its
			// SQLQuery is created with 4, unlike the 1 used for the plain text queries in this
			// class.
			stmt.setSqlText("sys.sp_cdc_help_change_data_capture");
			QueryParameterCollection parameters = new QueryParameterCollection();
			parameters.add(new QueryParameter("@source_schema", schm));
			parameters.add(new QueryParameter("@source_name", tblN));

			SqlBuilder sqlBuilder = SqlBuilder.createBuilder();
			sqlBuilder.setStatement(stmt);

			SQLQuery query = new SQLQuery(SqlParser.Parse(sqlBuilder.build()),
					4);
			st = createStatement(query);
			rs = executeQuery(st, parameters, 0);

			// Any returned row counts as enabled; its contents are not read.
			if (rs.next()) {
				result = true;
			}

		} catch (Exception e) {
			logMessage(StringUtils3.stackTraceOf(e), 5);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
				}
			if (st != null)
				try {
					st.close();
				} catch (Exception e) {
				}
		}
		return result;
	}

	/**
	 * Maps a SQL Server type name to a JDBC code through a chain of exact matches. datetimeoffset
	 * maps to plain TIMESTAMP here, unlike the separate code in the type list. varbinary and image
	 * go to LONGVARBINARY, while binary, hierarchyid, geography and timestamp go to BINARY.
	 */
	protected int toJdbcType(String sqlTypeName) {
		// bit
		if (StringUtils3.equalsExact(sqlTypeName, "bit"))
			return Types.BOOLEAN;

		// timestamp
		if (StringUtils3.equalsExact(sqlTypeName, "datetimeoffset")
				|| StringUtils3.equalsExact(sqlTypeName, "datetime2")
				|| StringUtils3.equalsExact(sqlTypeName, "datetime")
				|| StringUtils3.equalsExact(sqlTypeName, "smalldatetime"))
			return Types.TIMESTAMP;

		// date
		if (StringUtils3.equalsExact(sqlTypeName, "date"))
			return Types.DATE;

		// time
		if (StringUtils3.equalsExact(sqlTypeName, "time"))
			return Types.TIME;

		// decimal
		if (StringUtils3.equalsExact(sqlTypeName, "decimal")
				|| StringUtils3.equalsExact(sqlTypeName, "money")
				|| StringUtils3.equalsExact(sqlTypeName, "smallmoney")
				|| StringUtils3.equalsExact(sqlTypeName, "numeric"))
			return Types.DECIMAL;

		// long binary
		if (StringUtils3.equalsExact(sqlTypeName, "varbinary")
				|| StringUtils3.equalsExact(sqlTypeName, "image"))
			return Types.LONGVARBINARY;

		// binary
		if (StringUtils3.equalsExact(sqlTypeName, "binary")
				|| StringUtils3.equalsExact(sqlTypeName, "hierarchyid")
				|| StringUtils3.equalsExact(sqlTypeName, "geography")
				|| StringUtils3.equalsExact(sqlTypeName, "timestamp"))
			return Types.BINARY;

		// bigint
		if (StringUtils3.equalsExact(sqlTypeName, "bigint"))
			return Types.BIGINT;

		// integer
		if (StringUtils3.equalsExact(sqlTypeName, "int"))
			return Types.INTEGER;

		// smallint
		if (StringUtils3.equalsExact(sqlTypeName, "smallint"))
			return Types.SMALLINT;

		// tinyint
		if (StringUtils3.equalsExact(sqlTypeName, "tinyint"))
			return Types.TINYINT;

		// real
		if (StringUtils3.equalsExact(sqlTypeName, "real"))
			return Types.FLOAT;

		// double
		if (StringUtils3.equalsExact(sqlTypeName, "float"))
			return Types.DOUBLE;

		// uuid
		if (StringUtils3.equalsExact(sqlTypeName, "uniqueidentifier"))
			return 66647;

		// chars
		if (StringUtils3.equalsExact(sqlTypeName, "char")
				|| StringUtils3.equalsExact(sqlTypeName, "nchar"))
			return Types.CHAR;

		// strings
		if (StringUtils3.equalsExact(sqlTypeName, "varchar")
				|| StringUtils3.equalsExact(sqlTypeName, "nvarchar")
				|| StringUtils3.equalsExact(sqlTypeName, "text")
				|| StringUtils3.equalsExact(sqlTypeName, "ntext"))
			return Types.VARCHAR;

		// Names not matched above, such as xml, also end up as VARCHAR, the same code the string
		// types return.
		return Types.VARCHAR;
	}

}
