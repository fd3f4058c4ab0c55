/*
 * Static helpers for creating and maintaining tables from column metadata and for steering
 * transactions around that work. mapColumnTypes turns source column descriptions into ones typed
 * for the JdbcDataAccess target. The table helpers build SQL, from a statement object or, for
 * mergeTable, as text. Each parses that SQL into an SQLQuery, runs it through createStatement and
 * executeQuery, and closes the result set before the statement. The begin, commit and rollback
 * helpers share one decision table on isDDL, containsDDL and the schema model's DDL compatibility,
 * so one unit of work should pass the same flags to all three.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ReNameTableAction;
import cdata.sql.SQLQuery;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ColumnUtils {

	/**
	 * A case-sensitive comparison treats two nulls as equal and null against text as different;
	 * the insensitive path is delegated to StringUtils3.
	 */
	public static boolean sameString(final String s1, final String s2, boolean caseSensitive) {
		if (caseSensitive) {
			if (s1 == null) {
				return s2 == null;
			}
			return s1.equals(s2);
		}
		return StringUtils3.equalsIgnoreCase(s1, s2);
	}

	public static ColumnInfo[] mapColumnTypes(ColumnInfo[] columns, JdbcDataAccess ida) throws Exception {
		ColumnInfo[] r = new ColumnInfo[columns.length];
		for (int i = 0; i < columns.length; i++) {
			ColumnInfo ci = columns[i];
			// Aliases take precedence over names for both column and table, and the target
			// normalizes both.
			String cn = ida.normalizeIdentifier(ci.getColumnAlias() == null ? ci.getColumnName() : ci.getColumnAlias());
			String tn = ida.normalizeIdentifier( ci.getTableAlias() == null ? ci.getTableName() : ci.getTableAlias());
			String sdt = null;
			// Type name choice, in order: an explicitly specified type keeps its own type; a
			// TIMESTAMP not flagged local becomes TIMESTAMP_TZ; otherwise the RealDbExtendDataType
			// code is used if it parses, else the column's own type code.
			if (StringUtils3.toBoolean(ci.getExtraInfo("IsSpecifiedColumnDataType"), false)) {
				sdt = JdbcDataAccess.getTypeName(ci.getDataType());
			} else {
				try {
					if (ci.getDataType() == Types.TIMESTAMP && !StringUtils3.toBoolean(ci.getExtraInfo("IsLocalDateTime"), false)) {
						sdt = "TIMESTAMP_TZ";
					} else {
						int dt = StringUtils3.toInt(ci.getExtraInfo("RealDbExtendDataType"), -1);
						if (dt == -1) {
							sdt = JdbcDataAccess.getTypeName(ci.getDataType());
						} else {
							sdt = JdbcDataAccess.getTypeName(dt);
						}
					}
				} catch (ConnectorException sqlex) {
					// If naming fails with ConnectorException, the same choice is retried without
					// the TIMESTAMP_TZ step.
					int dt = StringUtils3.toInt(ci.getExtraInfo("RealDbExtendDataType"), -1);
					if (dt == -1) {
						sdt = JdbcDataAccess.getTypeName(ci.getDataType());
					} else {
						sdt = JdbcDataAccess.getTypeName(dt);
					}
				}
			}
			boolean isu = StringUtils3.toBoolean(ci.getExtraInfo("IsUnsigned"), false);
			TypeInfo2 ti = ida.findDataType(sdt, ci.getColumnSize(), ci.getPrecision(), ci.getScale(), isu);
			String[] args = JdbcDataAccess.buildTypeArgs(ti, ci.getColumnSize(), ci.getPrecision(), ci.getScale());
			int size = -1;
			int precision = -1;
			int scale = -1;
			// MAX means unbounded and sets size, precision and scale to -1. Otherwise size and
			// precision both come from the second argument, and scale comes from the third or is
			// -1.
			if (StringUtils3.equalsIgnoreCase("MAX", args[1])) {
				size = -1;
				precision = -1;
				scale = -1;
			} else {
				size = StringUtils3.toInt(args[1], -1);
				precision = StringUtils3.toInt(args[1], -1);
				scale = StringUtils3.isNullOrEmpty(args[2]) ? -1 : StringUtils3.toInt(args[2], -1);
			}
			if (ti.dataType == Types.DECIMAL) {
				StringUtils3.toInt(ti.defaultPrecision, 38);
				int ti_ms = StringUtils3.toInt(ti.precision, 38);
				String stype = null;
				// Remaps decimals the target type can't hold. Precision 0 or less gives
				// VARCHAR(129). Precision above the type's maximum (38 when unparsable) gives
				// VARCHAR(precision + 2), so DECIMAL(50,10) becomes VARCHAR(52). Precision below
				// scale gives FLOAT under 7, DOUBLE under 15, else VARCHAR(scale + 2), so
				// DECIMAL(5,8) becomes FLOAT.
				if (ci.getPrecision() <= 0) {
					stype = "VARCHAR";
					size = 129;
				} else if (ci.getPrecision() >= ci.getScale()) {
					if (ci.getPrecision() > ti_ms) {
						stype = "VARCHAR";
						size = Math.abs(ci.getPrecision()) + 2;
					}
				} else if (ci.getPrecision() < ci.getScale()) {
					if(ci.getPrecision()<7){
						stype = "FLOAT";
					}else if(ci.getPrecision()<15){
						stype = "DOUBLE";
					}else{
						stype = "VARCHAR";
						size = Math.abs(ci.getScale()) + 2;
					}
				}
				// The replacement type goes through the same lookup and argument parsing as the
				// first pass.
				if (stype != null) {
					ti = ida.findDataType(stype, size, ci.getPrecision(), ci.getScale(), isu);
					args = JdbcDataAccess.buildTypeArgs(ti, size, ci.getPrecision(), ci.getScale());
					if (StringUtils3.equalsIgnoreCase("MAX", args[1])) {
						size = -1;
						precision = -1;
						scale = -1;
					} else {
						size = StringUtils3.toInt(args[1], -1);
						precision = StringUtils3.toInt(args[1], -1);
						scale = StringUtils3.isNullOrEmpty(args[2]) ? -1 : StringUtils3.toInt(args[2], -1);
					}
				}
			}
			// Extra info is a flat list of alternating keys and values. TIMESTAMP targets are
			// flagged local, so feeding these results back into mapColumnTypes would not turn them
			// into TIMESTAMP_TZ.
			List<String> lst = new ArrayList<String>();
			lst.add("SystemDataType");
			lst.add(ti.typeName);
			lst.add("IsUnsigned");
			lst.add(JdbcDataAccess.isUnsignedType(ti.dataType) + "");
			if (ti.dataType == Types.TIMESTAMP) {
				lst.add("IsLocalDateTime");
				lst.add("true");
			}
			// The rebuilt column keeps the source's ordinal, catalog, schema and all flags, with
			// the normalized names and the mapped type and sizes.
			r[i] = new ColumnInfo(ci.getOrdinal(), ci.getCatalogName(), ci.getSchemaName(), tn, cn, ti.getDataType(),
					ci.getBinaryDataType(), size, precision, scale, ci.getIsDbGenerated(), ci.getIsOwnedByDB(),
					ci.getIsHidden(), ci.getIsNullable(), ci.getIsReadonly(), ci.getIsKey(), ci.getIsAutoIncrement(),
					ci.getDescription(), ci.getReference(), lst);

		}
		return r;
	}
	
	public static String formatValue(Object val, String dateFormat) {
		// Null gives an empty string. Dates, Timestamp included, use a SimpleDateFormat built from
		// dateFormat on each call, and anything else uses toString.
		if (val == null) {
			return "";
		}
		String r = "";
		if (val instanceof Date || val instanceof Timestamp) {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			r = sdf.format(val);
		} else {
			r = val.toString();
		}
		return r;
	}

	public static int indexOfColumn(ColumnInfo[] columnInfo, String columnname, boolean isSecsitive) {
		int i = 0;
		// A column with an alias is matched on the alias only, never on its name; the first
		// matching index is returned, or -1.
		for (ColumnInfo col : columnInfo) {
			if (col.getColumnAlias() != null) {
				if (sameString(columnname, col.getColumnAlias(), isSecsitive)) {
					return i;
				}
			} else {
				if (sameString(columnname, col.getColumnName(), isSecsitive)) {
					return i;
				}
			}
			i++;
		}
		return -1;
	}

	public static void createTable(CacheConnection conn, SqlTable gt, ColumnInfo[] cis, String tableType,
			String commitType, WriteOptions wo) throws Exception {
		SqlCollection<SqlColumnDefinition> cd = new SqlCollection<SqlColumnDefinition>();
		for (int i = 0; i < cis.length; i++) {
			SqlColumnDefinition _sd = TableSqlHelper.toColumnDefinition(cis[i]);
			// Every column is made nullable, and when wo.count is 1 no column stays a key.
			_sd.IsNullable = true;
			if (wo.count == 1) {
				_sd.IsKey = false;
			}
			cd.add(_sd);
		}

		SqlCreateTableStatement sc = new SqlCreateTableStatement(null);
		sc.setTable(gt);
		sc.setTableType(tableType);
		sc.setCommitType(commitType);
		sc.setColumnDefinition(cd);

		// The DDL is rendered with the Sqlite builder and parsed back into an SQLQuery before it
		// runs on the cache connection.
		SqlBuilder sb = SqlBuilder.createBuilder("Sqlite");
		String sql = sb.build(sc);
		SQLQuery cmd = new SQLQuery(SqlParser.Parse(sql), 1);
		IDataStatement ida = null;
		IResultSet irs = null;
		try {
			ida = conn.createStatement(cmd);
			irs = conn.executeQuery(ida, new QueryParameterCollection(), 0);
		} finally {
			// Close failures are swallowed so an exception thrown in finally can't replace an
			// error from executeQuery.
			if (irs != null) {
				try {
					irs.close();
				} catch (Exception ignore) {
				}
			}
			if (ida != null) {
				try {
					ida.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	public static boolean tableExists(IDataAccess conn, SqlTable gt) throws Exception {
		ColumnInfo[] ci = null;
		// Any failure to read the columns counts as absent, as does a null or empty column list.
		try {
			ci = conn.getColumns(gt.getCatalog(), gt.getSchema(), gt.getName(), null);
		} catch (Exception ex) {
			return false;
		}
		if (ci != null && ci.length > 0) {
			return true;
		}
		return false;
	}

	public static void dropTable(IDataAccess conn, SqlTable gt) throws Exception {
		SqlDropStatement sc = new SqlDropStatement(null);
		sc.setTable(gt);
		// Rendered with the default builder, unlike createTable.
		SqlBuilder sb = SqlBuilder.createBuilder();
		sb.setStatement(sc);
		SQLQuery cmd = new SQLQuery(SqlParser.Parse(sb.build()), 1);

		IDataStatement ida = null;
		IResultSet irs = null;
		try {
			ida = conn.createStatement(cmd);
			irs = conn.executeQuery(ida, new QueryParameterCollection(), 0);
		} finally {
			if (irs != null) {
				try {
					irs.close();
				} catch (Exception ignore) {
				}
			}
			if (ida != null) {
				try {
					ida.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	public static void renameTable(JdbcDataAccess conn, SqlTable origin, SqlTable newname) throws Exception {
		SqlTable q = null;
		String currentSchema = conn.getDefaultSchema();
		// The new name keeps its schema only when that schema differs, ignoring case, from the
		// connection's default. With default schema S, S.T is reduced to T.
		if (newname.getSchema() != null && !StringUtils3.equalsIgnoreCase(currentSchema, newname.getSchema())) {
			q = newname;
		} else {
			q = SqlTable.createBuilder(newname.getName()).build();
		}
		SqlAlterTableStatement ac = new SqlAlterTableStatement(null);
		ac.setAlterTableAction(new ReNameTableAction(q));
		ac.setTable(origin);
		SqlBuilder sb = SqlBuilder.createBuilder();
		sb.setStatement(ac);
		SQLQuery cmd = new SQLQuery(SqlParser.Parse(sb.build()), 1);
		IDataStatement ida = null;
		IResultSet irs = null;
		try {
			ida = conn.createStatement(cmd);
			irs = conn.executeQuery(ida, new QueryParameterCollection(), 0);
		} finally {
			// Here close failures are not caught, so they propagate to the caller.
			if (irs != null) {
				irs.close();
			}
			if (ida != null) {
				ida.close();
			}
		}
	}

	public static void deleteFrom(JdbcDataAccess conn, SqlTable gt) throws Exception {
		SqlDeleteStatement sc = new SqlDeleteStatement(null);
		sc.setTable(gt);
		SqlBuilder sb = SqlBuilder.createBuilder();
		sb.setStatement(sc);

		SQLQuery cmd = new SQLQuery(SqlParser.Parse(sb.build()), 1);
		IDataStatement ida = null;
		IResultSet irs = null;
		try {
			ida = conn.createStatement(cmd);
			irs = conn.executeQuery(ida, new QueryParameterCollection(), 0);
		} finally {
			if (irs != null) {
				try {
					irs.close();
				} catch (Exception ignore) {
				}
			}
			if (ida != null) {
				try {
					ida.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	public static void copyTable(JdbcDataAccess conn, SqlTable origin, SqlTable newname) throws Exception {
		// Column names come from the origin's metadata, and one list serves both the INSERT and
		// the SELECT, giving INSERT INTO new (c1, ...) SELECT c1, ... FROM origin. The target
		// needs columns with those names.
		ColumnInfo[] cis = conn.getColumns(origin.getCatalog(), origin.getSchema(), origin.getName(), null);
		SqlCollection sc = new SqlCollection<>();
		for (int i = 0; i < cis.length; i++) {
			ColumnInfo ci = cis[i];
			sc.add(new SqlGeneralColumn(ci.getColumnName()));
		}

		SqlSelectStatement ss = new SqlSelectStatement(null);
		ss.setColumns(sc);
		ss.setTable(origin);

		SqlInsertStatement ic = new SqlInsertStatement(null);
		ic.setTable(newname);
		ic.setColumns(sc);
		ic.setSelect(ss);

		SqlBuilder sb = SqlBuilder.createBuilder();
		sb.setStatement(ic);

		SQLQuery cmd = new SQLQuery(SqlParser.Parse(sb.build()), 1);
		IDataStatement ida = null;
		IResultSet irs = null;
		try {
			ida = conn.createStatement(cmd);
			irs = conn.executeQuery(ida, new QueryParameterCollection(), 0);
		} finally {
			if (irs != null) {
				try {
					irs.close();
				} catch (Exception ignore) {
				}
			}
			if (ida != null) {
				try {
					ida.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	public static void mergeTable(JdbcDataAccess conn, SqlTable origin, ColumnInfo[] cis, SqlTable newname,
			WriteOptions wo) throws Exception {
		String sName = conn.buildTableName(origin);
		String sAlias = "S";
		String dName = conn.buildTableName(newname);
		String dAlias = "D";
		StringBuilder dkwhere = new StringBuilder();
		StringBuilder usets = new StringBuilder();
		StringBuilder cojoins = new StringBuilder();
		StringBuilder inserts = new StringBuilder();
		StringBuilder columnValues = new StringBuilder();

		for (int i = 0; i < cis.length; i++) {
			ColumnInfo ci = cis[i];
			String sColumnName = conn.quoteName(ci.getColumnName());
			String dColumnName = sColumnName;
			// Key columns go to the match condition. Other columns go both to usets, the fallback
			// match condition, and to cojoins, the UPDATE SET list.
			boolean isK = isKeyColumn(ci, wo);
			if (isK) {
				if (dkwhere.length() > 0) {
					dkwhere.append(" AND ");
				}
				dkwhere.append(dAlias).append(".").append(dColumnName);
				dkwhere.append("=");
				dkwhere.append(sAlias).append(".").append(sColumnName);
			} else {
				if (usets.length() > 0) {
					usets.append(" AND ");
				}
				usets.append(dAlias).append(".").append(dColumnName);
				usets.append("=");
				usets.append(sAlias).append(".").append(sColumnName);
			}
			if (!isK) {
				if (cojoins.length() > 0) {
					cojoins.append(", ");
				}
				cojoins.append(dAlias).append(".").append(dColumnName);
				cojoins.append("=");
				cojoins.append(sAlias).append(".").append(sColumnName);
			}
			if (inserts.length() > 0) {
				inserts.append(", ");
			}
			inserts.append(dColumnName);
			if (columnValues.length() > 0) {
				columnValues.append(", ");
			}
			columnValues.append(sAlias).append(".").append(sColumnName);
		}

		// With lineNumber 1 and explicit column names, the match condition is rebuilt from those
		// names alone.
		if (wo.lineNumber == 1 && wo.columnNames != null) {
			dkwhere = new StringBuilder();
			for (String col : wo.columnNames) {
				String dColumnName = conn.quoteName(col);
				String sColumnName = dColumnName;
				if (dkwhere.length() > 0) {
					dkwhere.append(" AND ");
				}
				dkwhere.append(dAlias).append(".").append(sColumnName);
				dkwhere.append("=");
				dkwhere.append(sAlias).append(".").append(dColumnName);
			}
		}

		// Quoting aside, key id plus column name give MERGE INTO t AS D USING s AS S ON
		// (D.id=S.id) WHEN MATCHED THEN UPDATE SET D.name=S.name WHEN NOT MATCHED THEN INSERT (id,
		// name) VALUES (S.id, S.name). With no key the ON clause uses usets, and with only keys
		// the WHEN MATCHED part is dropped.
		StringBuilder mg = new StringBuilder();
		mg.append("MERGE INTO ").append(dName).append(" AS ").append(dAlias).append(" USING ").append(" ").append(sName)
				.append(" AS ").append(sAlias).append(" ON (").append(dkwhere.length() > 0 ? dkwhere : usets)
				.append(")")
				.append(cojoins.length() > 0 ? (" WHEN MATCHED THEN UPDATE SET " + cojoins.toString()) : "")
				.append(" WHEN NOT MATCHED THEN").append(" INSERT (").append(inserts).append(")").append(" VALUES (")
				.append(columnValues).append(");");
		SQLQuery cmd = new SQLQuery(SqlParser.Parse(mg.toString()), 1);
		IDataStatement ida = null;
		IResultSet irs = null;
		try {
			ida = conn.createStatement(cmd);
			irs = conn.executeQuery(ida, new QueryParameterCollection(), 0);
		} finally {
			if (irs != null) {
				try {
					irs.close();
				} catch (Exception ignore) {
				}
			}
			if (ida != null) {
				try {
					ida.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	public static ColumnInfo[] selectColumns(ColumnInfo[] cis, Integer[] pos) {
		List<ColumnInfo> lcis = new ArrayList<ColumnInfo>();
		// pos lists source indexes in output order, with -1 for a skipped slot, so pos [2, -1, 0]
		// gives [cis[2], cis[0]].
		for (int i = 0; i < pos.length; i++) {
			if (pos[i] != -1) {
				lcis.add(cis[pos[i]]);
			}
		}
		return lcis.toArray(new ColumnInfo[lcis.size()]);
	}

	// widens small integer type codes (standard and extended) to the next larger signed type
	public static int mapSqlType(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT:
		case JdbcDataAccess.TYPE_UNSIGNED_TINYINT_CODE:
			return Types.SMALLINT;
		case Types.INTEGER:
		case JdbcDataAccess.TYPE_UNSIGNED_INTEGER_CODE:
			return Types.BIGINT;
		case Types.SMALLINT:
		case JdbcDataAccess.TYPE_UNSIGNED_SMALLINT_CODE:
			return Types.INTEGER;
		case JdbcDataAccess.TYPE_UNSIGNED_BIGINT_CODE:
			// Unsigned BIGINT maps to BIGINT, the same code INTEGER is widened to.
			return Types.BIGINT;
		default:
			return sqlType;
		}
	}
	
	public static String toUnsignedTypeName(String typeName) {
		// The name is resolved to a type code first, so any spelling mapTypeNameToCode accepts for
		// the four integer sizes gets the matching UNSIGNED name; other names come back unchanged.
		int t = JdbcDataAccess.mapTypeNameToCode(typeName);
		switch (t) {
		case Types.TINYINT:
			return "UNSIGNED TINYINT";
		case Types.SMALLINT:
			return "UNSIGNED SMALLINT";
		case Types.INTEGER:
			return "UNSIGNED INTEGER";
		case Types.BIGINT:
			return "UNSIGNED BIGINT";
		default:
			return typeName;
		}
	}

	public static boolean isKeyColumn(ColumnInfo ci, WriteOptions wo) {
		// With lineNumber 1, keys come only from wo.columnNames, compared ignoring case, and the
		// metadata key flag is ignored; a null list then means no key. Otherwise the metadata flag
		// decides.
		if (wo.lineNumber == 1) {
			String name = ci.getColumnName();
			if (wo.columnNames != null) {
				for (String var : wo.columnNames) {
					if (StringUtils3.equalsIgnoreCase(name, var)) {
						return true;
					}
				}
			}
			return false;
		}
		return ci.getIsKey();
	}

	public static void beginTransactionIfNeeded(JdbcDataAccess conn, boolean isDDL, boolean containsDDL, ILogger logger)
			throws Exception {
		// Without DDL in the work, nothing changes beyond a level 5 log entry.
		if (!containsDDL) {
			if (logger != null) {
				logger.log(5, LogCategory.TRANSACTION.withConnId(conn.getConnectionId()).withCode("[Temporary Table Mode]"),
						"Skin verify.");
			}
			return;
		}
		boolean compatible = true;
		// Compatible DDL and all non-DDL work open a transaction by turning auto-commit off. DDL
		// on a schema model that isn't DDL-compatible instead commits any open transaction and
		// switches to auto-commit.
		if (isDDL) {
			if (conn.getSchemaModel().ddlStatementCompatible) {
				if (conn.getAutoCommit()) {
					conn.setAutoCommit(false);
				}
			} else {
				if (!conn.getAutoCommit()) {
					conn.commitTransaction();
					conn.setAutoCommit(true);
				}
				compatible = false;
			}
		} else {
			if (conn.getAutoCommit()) {
				conn.setAutoCommit(false);
			}
		}
		if (logger != null) {
			logger.log(5, LogCategory.TRANSACTION.withConnId(conn.getConnectionId()).withCode("[Table ContainsDDL]"),
					compatible ? "Verify and begin transaction." : "Commit and skip begin transaction.");
		}
	}

	public static void commitTransactionIfNeeded(JdbcDataAccess conn, boolean isDDL, boolean containsDDL, ILogger logger)
			throws Exception {
		if (!containsDDL) {
			if (logger != null) {
				logger.log(5, LogCategory.TRANSACTION.withConnId(conn.getConnectionId()).withCode("[Table ContainsDDL]"),
						"Skin verify.");
			}
			return;
		}
		boolean compatible = true;
		// Mirrors the begin step: a transaction is committed when auto-commit is off, except for
		// incompatible DDL, where a commit is issued only while auto-commit is on.
		if (isDDL) {
			if (conn.getSchemaModel().ddlStatementCompatible) {
				if (!conn.getAutoCommit()) {
					conn.commitTransaction();
				}
			} else {
				if (conn.getAutoCommit()) {
					conn.commitTransaction();
				}
				compatible = false;
			}
		} else {
			if (!conn.getAutoCommit()) {
				conn.commitTransaction();
			}
		}
		if (logger != null) {
			logger.log(5, LogCategory.TRANSACTION.withConnId(conn.getConnectionId()).withCode("[Table ContainsDDL]"),
					compatible ? "Commit transaction." : "Skip commit transaction");
		}
	}

	public static void rollbackTransactionIfNeeded(JdbcDataAccess conn, boolean isDDL, boolean containsDDL, ILogger logger,
			Exception errn) throws Exception {
		// The error is logged at level 1 before any check, even when there is no DDL.
		if (logger != null) {
			logger.log(1, LogCategory.TRANSACTION.withConnId(conn.getConnectionId()).withCode("[Table ContainsDDL]"),
					StringUtils3.getErrorMessage(errn));
		}
		if (!containsDDL) {
			if (logger != null) {
				logger.log(5, LogCategory.TRANSACTION.withConnId(conn.getConnectionId()).withCode("[Table ContainsDDL]"),
						"Skin verify.");
			}
			return;
		}
		boolean compatible = true;
		// Uses the same branching as commit, with rollback in its place. A rollback failure is
		// logged and not rethrown, so the method returns normally.
		try {
			if (isDDL) {
				if (conn.getSchemaModel().ddlStatementCompatible) {
					if (!conn.getAutoCommit()) {
						conn.rollbackTransaction();
					}
				} else {
					if (conn.getAutoCommit()) {
						conn.rollbackTransaction();
					}
					compatible = false;
				}
			} else {
				if (!conn.getAutoCommit()) {
					conn.rollbackTransaction();
				}
			}
			if (logger != null) {
				logger.log(5, LogCategory.TRANSACTION.withConnId(conn.getConnectionId()).withCode("[Table ContainsDDL]"),
						compatible ? "Rollback transaction." : "Skip rollback transaction");
			}
		} catch (Exception rex) {
			if (logger != null) {
				logger.log(1, LogCategory.TRANSACTION.withConnId(conn.getConnectionId()).withCode("[Table ContainsDDL]"),
						 "Unable to rollback transaction. Error: " + StringUtils3.getErrorMessage(rex));
			}
		}
	}

	public static void setAutoCommitIfDiffers(JdbcDataAccess conn, boolean autoCommit) throws Exception {
		// setAutoCommit is called only when the value would change.
		if (conn.getAutoCommit() != autoCommit) {
			conn.setAutoCommit(autoCommit);
		}
	}

	public static Timestamp toTimestamp(LocalDateTime dt, String timeZoneId) {
		if (dt == null)
			return null;
		Timestamp ts = null;
		// Without a zone, Timestamp.valueOf reads the date-time in the JVM default zone. With one,
		// the value is placed in that zone and converted through its instant. ZoneId.of throws for
		// an unknown id.
		if (StringUtils3.isNullOrEmpty(timeZoneId)) {
			ts = Timestamp.valueOf(dt);
		} else {
			ZonedDateTime zdt = dt.atZone(ZoneId.of(timeZoneId));
			ts = Timestamp.from(zdt.toInstant());
		}
		return ts;
	}
	
	public static String normalizeOffset(String datetime) {
		if(datetime==null){
			return null;
		}
		// A '+' is searched first; without it the first '-' after the time's first ':' is taken,
		// so the dashes of a date such as 2020-01-01 are never read as an offset.
		int colon = datetime.indexOf(':');
		int pos = datetime.indexOf('+') != -1 ? datetime.indexOf('+') : (colon == -1 ? -1 : datetime.indexOf('-', colon));
		if (pos == -1) {
			return datetime;
		}
		String offset = datetime.substring(pos);
		// An offset that already contains a colon is left as it is.
		if(offset.indexOf(':')!=-1){
			return datetime;
		}
		String time = datetime.substring(0, pos);

		// A bare sign with no digits is dropped.
		if (offset.length() == 1) {
			return time;
		} else {
			char opt = offset.charAt(0);
			// The first two digits after the sign are the hours, zero-padded, and the rest are
			// minutes, so +5 becomes +05:00 and -0530 becomes -05:30.
			String hh = offset.length() > 2 ? offset.substring(1, 3) : offset.substring(1);
			hh = hh.length() == 1 ? "0" + hh : hh;
			String mi = "00";
			if (offset.length() > 3) {
				mi = offset.substring(3);
			}
			String offsetHandled = opt + hh + ":" + mi;
			time += offsetHandled;
		}
		return time;
	}
}
