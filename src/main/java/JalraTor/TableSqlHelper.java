/*
 * Static helpers that run table-level SQL through a data access object. They check whether a table
 * exists by its column metadata, drop, rename and select rows, and turn column metadata into a
 * column definition. Each statement is built as SQL text, parsed, wrapped in a query and executed.
 * Drop and rename close the result and the statement in finally blocks and ignore errors from
 * closing. Table names are rendered by one shared builder that is created lazily.
 */
package JalraTor;

import java.sql.Types;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ReNameTableAction;
import cdata.sql.SQLQuery;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

public class TableSqlHelper {
	public static boolean tableExists(IDataAccess dataAccess, SqlTable oldTableName) {
		try {
			ColumnInfo[] res = dataAccess.getColumns(oldTableName.getCatalog(), oldTableName.getSchema(), oldTableName.getName(), null);
			// Any exception counts as the table not existing, and so does a table with no columns.
			return res != null && res.length > 0;
		} catch(Exception e) {
			return false;
		}
	}
	
	public static void dropTable(IDataAccess dataAccess, SqlTable oldTableName) throws Exception {
		dropTableOptionally(dataAccess, oldTableName, true);
	}
	
	public static void dropTableOptionally(IDataAccess dataAccess, SqlTable oldTableName, boolean checkExists) throws Exception {
		// With checkExists false the DROP runs without a check, and any failure propagates.
		if (checkExists && !tableExists(dataAccess, oldTableName))
			return;
		
		IDataStatement stmt = null;
		IResultSet rs = null;
		try {
			String sql = String.format("DROP TABLE %s", getBuilder().buildTable(oldTableName));
			
			stmt = dataAccess.createStatement(
					new SQLQuery(SqlParser.Parse(sql), 1));
			
			rs = dataAccess.executeQuery(stmt, null, 2);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch(Exception ex) {}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch(Exception ex) {}
			}
		}
	}
	
	public static void renameTable(IDataAccess dataAccess, SqlTable oldTableName, SqlTable newTableName) throws Exception {
		SqlBuilder ubuilder = SqlBuilder.createBuilder();
		
		SqlAlterTableStatement sats = new SqlAlterTableStatement(null);
		
		sats.setTable(oldTableName);
		// Only the new table's name part is used, not its catalog or schema.
		sats.setAlterTableAction(new ReNameTableAction(newTableName.getName()));
		
		IDataStatement stmt = null;
		IResultSet rs = null;
		try {
			stmt = dataAccess.createStatement(
					new SQLQuery(SqlParser.Parse(ubuilder.build(sats)), 1));
			
			rs = dataAccess.executeQuery(stmt, null, 0);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch(Exception ex) {}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch(Exception ex) {}
			}
		}
	}
	
	public static IResultSet selectFromTable(IDataConnection dataConnection, IDataAccess dataAccess, SqlTable table, String sqlWhere, QueryParameterCollection parameters) throws Exception {
		String query = String.format("SELECT * FROM %s", getBuilder().buildTable(table));
		
		// sqlWhere is appended as given after WHERE, and a null or empty value selects all rows.
		if (sqlWhere != null && !sqlWhere.equals(""))
			query += " WHERE " + sqlWhere;
		
		IDataStatement stmt = dataAccess.createStatement(
				new SQLQuery(SqlParser.Parse(query), 
						1));
		try {
			return dataAccess.executeQuery(stmt, parameters, 2);
		} finally {
			// The statement is closed before the caller reads the returned result set, which the
			// caller must close.
			stmt.close();
		}
	}
	
	public static SqlColumnDefinition toColumnDefinition(ColumnInfo columnInfo) throws ConnectorException {
		SqlColumnDefinition d = new SqlColumnDefinition();
		int idt = JdbcDataAccess.mapUnsignedType(columnInfo.getDataType(), StringUtils3.toBoolean(columnInfo.getExtraInfo("IsUnsigned"), false));
		// A column alias, when present, takes the place of the column name.
		d.ColumnName = columnInfo.getColumnAlias() == null ? columnInfo.getColumnName() : columnInfo.getColumnAlias();
		try {
			// A TIMESTAMP not flagged as a local date-time becomes TIMESTAMP_TZ, and if this step
			// throws ConnectorException, the mapped type's name is used instead.
			if (columnInfo.getDataType() == Types.TIMESTAMP && !StringUtils3.toBoolean(columnInfo.getExtraInfo("IsLocalDateTime"), false))
				d.DataType = "TIMESTAMP_TZ";
			else
				d.DataType = JdbcDataAccess.getTypeName(idt);
				
		} catch(ConnectorException ce) {
			d.DataType = JdbcDataAccess.getTypeName(idt);
		}
		d.IsNullable = columnInfo.getIsNullable();
		d.IsKey = columnInfo.getIsKey();
		d.IsUnique = false;
		// The switch uses the mapped type idt. Temporal types take their size from scale, numeric
		// types from precision and all others from column size.
		switch(idt) {
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case 132183:
				{
					d.ColumnSize = "" + columnInfo.getScale();
				}
				break;
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.DOUBLE:
				{
					d.ColumnSize = "" + columnInfo.getPrecision();
				}
				break;
			default: 
				{
					d.ColumnSize = "" + columnInfo.getColumnSize();
				}
		}
		
		int scale = columnInfo.getScale();
		d.Scale = "" + scale;
		
		return d;
	}
	
	public static SqlBuilder builder = null;
	
	/**
	 * builder is public, so a value set by a caller is reused here instead of creating one.
	 */
	private static SqlBuilder getBuilder() throws Exception {
		if (builder == null)
			builder = SqlBuilder.createBuilder();
		return builder;
	}
	
}
