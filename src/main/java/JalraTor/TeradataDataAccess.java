/*
 * Adapts the generic JDBC connector to one database. It loads a fixed driver class, reports a
 * fixed default schema, turns on explicit joins, supplies its own list of column types, and
 * rewrites statements through the parent accessor or an ODBC-dialect builder. createTempTableFrom
 * copies a source table's columns into a new GLOBAL TEMPORARY table. mergeTables merges a source
 * table into a target with a generated MERGE statement that updates matching rows and inserts the
 * rest. Column type changes go through the inner ColumnAlterer, which issues ALTER TABLE
 * statements on the same connection.
 */
package JalraTor;

import cdata.sql.AddColumnAction;
import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;

import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Vector;

public class TeradataDataAccess extends BaseConnector {
    /**
     * parseKeyProperties and createDriver write this driver class name out as literals instead of
     * reading this constant, so renaming the driver means changing all three places.
     */
    public static final String TERADATA_DRIVER = "cdata.jdbc.teradata.TeradataDriver";

    public TeradataDataAccess(IDataConnection dataConnection) {
        super(dataConnection);
    }

    /**
     * Starts from the base class's parse settings and switches on only explicitJoin.
     */
    @Override
    public ParseSettings getSchemaModel() {
        ParseSettings settings = super.getSchemaModel();
        settings.explicitJoin = true;
        return settings;
    }

    /**
     * Ignores typeName and answers true for every input, null included.
     */
    @Override
    protected boolean isLocalDateTimeType(String typeName) {
        return true;
    }

    @Override
    protected DataAccessHelper createQueryModifier() {
        return new DataAccessHelper(this, false, true);
    }

    /**
     * The target's catalog, schema and name are each normalized before the temp table reference is
     * built, so the DROP and CREATE statements use the normalized names. Any failure inside the
     * main try is rewrapped by formatError together with the temp table's full name and the
     * original message. This includes the two validation exceptions thrown there.
     */
    @Override
    public SqlTable createTempTableFrom(SqlTable source, SqlTable target, boolean dropExisting, WriteOptions options) throws Exception {
        String name = normalizeIdentifier(target.getName());
        SqlTable temp = SqlTable.createBuilder(normalizeIdentifier(target.getCatalog()), normalizeIdentifier(target.getSchema()), name).build();
        // Drop errors are caught and only logged at level 2, so creation still goes ahead when the
        // drop fails, for example when no such table exists yet.
        if (dropExisting) {
            String fullName = temp.getFullName();
            // The {0} placeholder takes the full name, giving DROP TABLE followed by that name and
            // ALL.
            String s = StringUtils3.format("DROP TABLE {0} ALL", fullName);
            SqlParser parser = new SqlParser(s, null, StatementType.UNKNOWN);
            try {
                runQuery(new SQLQuery(parser, 1), null, 0);
            } catch (Exception e) {
                log2(2, "Unable to drop the temp table[{0}], error: {1}", new Object[]{fullName, StringUtils3.getMessage(e)});
            }
        }
        try {
            if (source == null || StringUtils3.isNullOrEmpty(source.getName()) ||
                    temp == null || StringUtils3.isNullOrEmpty(temp.getName())) {
                throw new Exception("Lack of the original table name or temp table name.");
            } else {
                // Columns come from the source table, with null as the last filter argument. A
                // null or empty result is reported as missing column information.
                ColumnInfo[] cols = getColumns(source.getCatalog(), source.getSchema(), source.getName(), null);
                if (cols != null && cols.length >= 1) {
                    // The new table receives the source's full column list together with the
                    // GLOBAL TEMPORARY and PRESERVE arguments, and the built reference is returned
                    // to the caller.
                    ColumnUtils.createTable(this, temp, cols, "GLOBAL TEMPORARY", "PRESERVE", options);
                    return temp;
                } else {
                    throw new Exception("Lack of the column information.");
                }
            }
        } catch (Exception e) {
            throw ErrorFactory4.formatError(this.getDataAccessName(), "Failed to create the temp table '{0}'. Error message: [{1}].", new Object[]{temp == null ? "" : temp.getFullName(), StringUtils3.getMessage(e)});
        }
    }

    /**
     * Both table names must be non-empty; otherwise the error reports UNKNOWN for both tables. The
     * target is normalized in the same way as in createTempTableFrom.
     */
    @Override
    public void mergeTables(SqlTable source, SqlTable target, WriteOptions options) throws Exception {
        if (source != null && !StringUtils3.isNullOrEmpty(source.getName()) && target != null && !StringUtils3.isNullOrEmpty(target.getName())) {
            ColumnInfo[] cols = null;
            Exception ex = null;
            String name = normalizeIdentifier(target.getName());
            SqlTable temp = SqlTable.createBuilder(normalizeIdentifier(target.getCatalog()), normalizeIdentifier(target.getSchema()), name).build();
            // If getColumns throws, cols stays null, so the check in finally raises the formatted
            // error, and that throw replaces the stored one.
            try {
                cols = getColumns(source.getCatalog(), source.getSchema(), source.getName(), null);
            } catch (Exception e) {
                ex = e;
            } finally {
                // without source columns the merge fails, reporting the lookup error when there is one
                if (cols == null || cols.length == 0) {
                    throw ErrorFactory4.formatError(this.getDataAccessName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
                            new Object[]{source.getFullName(), buildTableName(temp), ex != null ? StringUtils3.getMessage(ex) : "Failed to retrieve the source table schema"});
                }

            }

            try {
                // Passes this connector as the accessor, so the MERGE's names are quoted and built
                // by this connector. Any execution failure is rewrapped with both table names.
                this.executeMerge(this, source, cols, temp, options);
            } catch (Exception e) {
                throw ErrorFactory4.formatError(this.getDataAccessName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].", new Object[]{source.getFullName(), buildTableName(temp), StringUtils3.getMessage(e)});
            }
        } else {
            throw ErrorFactory4.formatError(this.getDataAccessName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].", new Object[]{"UNKNOWN", "UNKNOWN", "Both the source table name and the temp table name are required."});
        }
    }

    @Override
    public String getDefaultSchema() {
        return "CDataTeradataDataAccess";
    }

    /**
     * When a parent accessor exists, the whole rewrite is delegated to it. Otherwise the statement
     * is reparsed, passed through queryModifier if one is set, and rendered back to SQL text with
     * the ODBC dialect.
     */
    @Override
    public String modifyStatement(SqlStatement statement) throws Exception {
        JdbcDataAccess parent = this.getParent();
        if (parent != null) {
            return parent.modifyStatement(statement);
        } else {
            SqlParser parser = new SqlParser(statement);
            if (queryModifier != null) {
                queryModifier.modify(parser);
            }

            return SqlBuilder.createBuilder(new OdbcDialect()).build(parser.getStatement());
        }
    }

    /**
     * True only for a non-empty name equal, ignoring case, to the driver class name; null and
     * empty strings give false.
     */
    public static boolean parseKeyProperties(String class_name) {
        return !StringUtils3.isNullOrEmpty(class_name) && StringUtils3.equalsIgnoreCase(class_name, "cdata.jdbc.teradata.TeradataDriver");
    }

    /**
     * All three arguments are ignored; the same driver class is always loaded.
     */
    @Override
    protected DriverLoader createDriver(String class_name, String user, HashMap<String, String> params) throws Exception {
        return DriverLoader.load("cdata.jdbc.teradata.TeradataDriver");
    }

    /**
     * Column type changes use ColumnAlterer, built with this connector and the connection's
     * logger.
     */
    @Override
    protected AlterHelper createTransferHandler() {
        return new ColumnAlterer(this, this.dataConnection.getLogger());
    }

    /**
     * Builds a fresh Vector on each call, with one TypeInfo2 per mapping in a fixed order. Some
     * type names repeat with different codes: CLOB appears for both VARCHAR and CHAR data, and
     * VARCHAR appears a second time with a numeric code of its own. Only DECIMAL has useMaxSize
     * false and default precision and scale.
     */
    @Override
    protected Vector createDataTypeList() throws SQLException {
        Vector datatypes = new Vector();
        TypeInfo2 ti = new TypeInfo2();
        ti.typeName = "VARCHAR";
        ti.dataType = Types.VARCHAR;
        ti.maxPrecision = 32000;
        ti.createFormat = "VARCHAR";
        ti.createParams = "length";
        ti.providerType = "VARCHAR";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        // VARCHAR and CHAR both list uuid as an alias.
        ti.aliases = new String[]{"uuid"};
        datatypes.add(ti);
        ti = new TypeInfo2();
        ti.typeName = "CLOB";
        ti.dataType = Types.VARCHAR;
        ti.maxPrecision = Integer.MAX_VALUE;
        ti.createFormat = "CLOB({0})";
        ti.createParams = "length";
        ti.providerType = "VARCHAR";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        datatypes.add(ti);
        ti = new TypeInfo2();
        ti.typeName = "CHAR";
        ti.dataType = Types.CHAR;
        ti.maxPrecision = 32000;
        ti.createFormat = "CHAR";
        ti.createParams = "length";
        ti.providerType = "CHAR";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        ti.aliases = new String[]{"uuid"};
        datatypes.add(ti);
        // CHAR-side twin of the CLOB entry above: dataType CHAR with baseDataType VARCHAR and
        // provider type CHAR.
        ti = new TypeInfo2();
        ti.typeName = "CLOB";
        ti.baseDataType = Types.VARCHAR;
        ti.dataType = Types.CHAR;
        ti.maxPrecision = Integer.MAX_VALUE;
        ti.createFormat = "CLOB({0})";
        ti.createParams = "length";
        ti.providerType = "CHAR";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        datatypes.add(ti);
        // BYTEINT serves as the boolean type, with precision 1.
        ti = new TypeInfo2();
        ti.typeName = "BYTEINT";
        ti.dataType = Types.BOOLEAN;
        ti.maxPrecision = 1;
        ti.createFormat = "BYTEINT";
        ti.createParams = null;
        ti.providerType = "BYTEINT";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        datatypes.add(ti);
        ti = new TypeInfo2();
        // Both binary types take a length parameter, up to 64000.
        ti.typeName = "BYTE";
        ti.dataType = Types.BINARY;
        ti.maxPrecision = 64000;
        ti.createFormat = "BYTE({0})";
        ti.createParams = "length";
        ti.providerType = "BINARY";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        datatypes.add(ti);
        ti = new TypeInfo2();
        ti.typeName = "VARBYTE";
        ti.dataType = Types.VARBINARY;
        ti.maxPrecision = 64000;
        ti.createFormat = "VARBYTE({0})";
        ti.createParams = "length";
        ti.providerType = "VARBINARY";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        datatypes.add(ti);
        ti = new TypeInfo2();
        ti.typeName = "BIGINT";
        ti.dataType = Types.BIGINT;
        ti.maxPrecision = 19;
        ti.createFormat = "BIGINT";
        ti.createParams = null;
        ti.providerType = "BIGINT";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        datatypes.add(ti);
        ti = new TypeInfo2();
        ti.typeName = "INTEGER";
        ti.dataType = Types.INTEGER;
        ti.maxPrecision = 0;
        ti.createFormat = "INTEGER";
        ti.createParams = null;
        ti.providerType = "INTEGER";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        datatypes.add(ti);
        ti = new TypeInfo2();
        ti.typeName = "SMALLINT";
        ti.dataType = Types.SMALLINT;
        ti.maxPrecision = 5;
        ti.createFormat = "SMALLINT";
        ti.createParams = null;
        ti.providerType = "SMALLINT";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        datatypes.add(ti);
        ti = new TypeInfo2();
        ti.typeName = "FLOAT";
        ti.dataType = Types.FLOAT;
        ti.maxPrecision = 24;
        ti.createFormat = "FLOAT";
        ti.createParams = null;
        ti.providerType = "FLOAT";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        // FLOAT also answers to float, double and real.
        ti.aliases = new String[]{"float", "double", "real"};
        datatypes.add(ti);
        ti = new TypeInfo2();
        ti.typeName = "DECIMAL";
        ti.dataType = Types.DECIMAL;
        ti.maxPrecision = 38;
        // The two placeholders match the two createParams, precision then scale; the defaults 38
        // and 0 are stored as strings.
        ti.createFormat = "DECIMAL({0},{1})";
        ti.createParams = "precision, scale";
        ti.providerType = "DECIMAL";
        ti.supportsMax = true;
        ti.useMaxSize = false;
        ti.defaultPrecision = "38";
        ti.defaultScale = "0";
        datatypes.add(ti);
        ti = new TypeInfo2();
        ti.typeName = "DATE";
        ti.dataType = Types.DATE;
        ti.maxPrecision = 3;
        ti.createFormat = "DATE";
        ti.createParams = null;
        ti.providerType = "DATE";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        datatypes.add(ti);
        ti = new TypeInfo2();
        ti.typeName = "TIME";
        ti.dataType = Types.TIME;
        ti.maxPrecision = 5;
        ti.createFormat = "TIME";
        ti.createParams = null;
        ti.providerType = "TIME";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        datatypes.add(ti);
        ti = new TypeInfo2();
        ti.typeName = "TIMESTAMP";
        ti.dataType = Types.TIMESTAMP;
        ti.maxPrecision = 8;
        ti.createFormat = "TIMESTAMP";
        ti.createParams = null;
        ti.providerType = "TIMESTAMP";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        datatypes.add(ti);
        ti = new TypeInfo2();
        ti.typeName = "VARCHAR";
        ti.dataType = 66647;
        ti.maxPrecision = 16;
        ti.createFormat = "VARCHAR";
        ti.createParams = "length";
        ti.providerType = "VARCHAR";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        datatypes.add(ti);
        ti = new TypeInfo2();
        // Time-zone timestamps fall back to TIMESTAMP through baseDataType and use the provider
        // type TIMESTAMP_TZ.
        ti.typeName = "timestamp with time zone";
        ti.dataType = 132184;
        ti.baseDataType = Types.TIMESTAMP;
        ti.maxPrecision = 8;
        ti.createFormat = "timestamp with time zone";
        ti.createParams = null;
        ti.providerType = "TIMESTAMP_TZ";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        datatypes.add(ti);
        return datatypes;
    }

    /**
     * Generates one MERGE statement from the column list. Key columns, chosen by
     * ColumnUtils.isKeyColumn with the given options, form the ON condition; non-key columns form
     * the UPDATE SET list; every column goes into the INSERT. Example with key id and non-key
     * name, names shown as quoteName returns them: MERGE INTO target AS D USING  source AS S ON
     * (D.id=S.id) WHEN MATCHED THEN UPDATE SET name=S.name WHEN NOT MATCHED THEN INSERT (id, name)
     * VALUES (S.id, S.name);
     */
    private void executeMerge(JdbcDataAccess accessor, SqlTable source, ColumnInfo[] ci, SqlTable target, WriteOptions options) throws Exception {
        String source_table = accessor.buildTableName(source);
        String source_alias = "S";
        String target_table = accessor.buildTableName(target);
        String target_alias = "D";
        StringBuilder sb_key = new StringBuilder();
        StringBuilder sb_not_key = new StringBuilder();
        StringBuilder sb_update = new StringBuilder();
        StringBuilder sb_column_list = new StringBuilder();
        StringBuilder sb_value_list = new StringBuilder();
        ColumnInfo[] columns = ci;
        // ci must be non-null. With zero columns the ON clause would be empty, but mergeTables
        // fails before calling this method in that case.
        int count = ci.length;

        for (int index = 0; index < count; ++index) {
            ColumnInfo info = columns[index];
            String quotedName = accessor.quoteName(info.getColumnName());
            // quotedValue always equals quotedName, so the target and source sides use the same
            // column name.
            String quotedValue = quotedName;

            if (ColumnUtils.isKeyColumn(info, options)) {
                if (sb_key.length() > 0) {
                    sb_key.append(" AND ");
                }

                sb_key.append(target_alias).append(".").append(quotedValue);
                sb_key.append("=");
                sb_key.append(source_alias).append(".").append(quotedName);
            } else {
                // Non-key equalities are collected even when keys exist, because they become the
                // ON condition if no column is a key.
                if (sb_not_key.length() > 0) {
                    sb_not_key.append(" AND ");
                }

                sb_not_key.append(target_alias).append(".").append(quotedValue);
                sb_not_key.append("=");
                sb_not_key.append(source_alias).append(".").append(quotedName);
                if (sb_update.length() > 0) {
                    sb_update.append(", ");
                }

                sb_update.append(quotedValue);
                sb_update.append("=");
                sb_update.append(source_alias).append(".").append(quotedName);
            }

            if (sb_column_list.length() > 0) {
                sb_column_list.append(", ");
            }

            sb_column_list.append(quotedValue);
            if (sb_value_list.length() > 0) {
                sb_value_list.append(", ");
            }

            sb_value_list.append(source_alias).append(".").append(quotedName);
        }

        StringBuilder sb = new StringBuilder();
        // With no key columns, ON matches only rows equal on every column, and the UPDATE then
        // sets those columns to the same values. When every column is a key, sb_update is empty,
        // the WHEN MATCHED clause is left out, and the statement only inserts.
        sb.append("MERGE INTO ").append(target_table).append(" AS ").append(target_alias).append(" USING ").append(" ").append(source_table).append(" AS ").append(source_alias).append(" ").append("ON (").append(sb_key.length() > 0 ? sb_key : sb_not_key).append(")").append(sb_update.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + sb_update : "").append(" WHEN NOT MATCHED THEN").append(" INSERT (").append(sb_column_list).append(")").append(" VALUES (").append(sb_value_list).append(");");
        SQLQuery sql_query = new SQLQuery(SqlParser.Parse(sb.toString()), 1);
        IDataStatement ds = null;
        IResultSet data_rs = null;

        // The result set is closed before the statement, and errors from either close are
        // swallowed, so an exception from execution still propagates.
        try {
            ds = accessor.createStatement(sql_query);
            data_rs = accessor.executeQuery(ds, new QueryParameterCollection(), 0);
        } finally {
            if (data_rs != null) {
                try {
                    data_rs.close();
                } catch (Exception e) {
                }
            }

            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * Inner, non-static class, so each instance belongs to a connector instance.
     */
    class ColumnAlterer extends CacheTableWriter {
        public ColumnAlterer(JdbcDataAccess accessor, ILogger logger) {
            super(accessor, logger, 1);
        }

        @Override
        protected void alterColumnType(SqlTable table, ColumnInfo srcColumn, ColumnInfo tarColumnInfo, int sizeIncreaseOnTypeChange) throws Exception {
            if (table != null && srcColumn != null && tarColumnInfo != null) {
                SqlCollection<SqlColumnDefinition> alterColumns = new SqlCollection();
                SqlColumnDefinition alterColumn = TableSqlHelper.toColumnDefinition(tarColumnInfo);
                alterColumn.ColumnName = srcColumn.getColumnName();
                // Character types (VARCHAR and CHAR) grow by the multiplier, e.g. size 100 with
                // multiplier 2 gives 200; decimals only take the larger precision and
                // scale from the source; other types keep the target definition.
                if (tarColumnInfo.getDataType() != Types.VARCHAR && tarColumnInfo.getDataType() != Types.CHAR) {
                    if (tarColumnInfo.getDataType() == Types.DECIMAL) {
                        if (srcColumn.getPrecision() > tarColumnInfo.getPrecision()) {
                            // Example: a source DECIMAL(20,4) against a target DECIMAL(18,6) sets
                            // size 20 and leaves the scale from the target definition.
                            alterColumn.ColumnSize = srcColumn.getPrecision() + "";
                        }

                        if (srcColumn.getScale() > tarColumnInfo.getScale()) {
                            alterColumn.Scale = srcColumn.getScale() + "";
                        }
                    }
                } else {
                    // The size is taken from the target column, not the source.
                    alterColumn.ColumnSize = "" + tarColumnInfo.getColumnSize() * sizeIncreaseOnTypeChange;
                }

                alterColumns.add(alterColumn);
                AddColumnAction action = new AddColumnAction(alterColumns, false, false);
                SqlAlterTableStatement stat = new SqlAlterTableStatement(false, action);
                stat.setTable(table);
                SqlBuilder builder = SqlBuilder.createBuilder();
                builder.setStatement(stat);
                SQLQuery sql_query = new SQLQuery(SqlParser.Parse(builder.build()), 1);
                logQuery(this.logger, 4, sql_query.getQuery(), (QueryParameterCollection) null);
                IDataStatement ds = null;
                IResultSet data_rs = null;

                try {
                    // Closed in the same order, with the same swallowed errors, as in
                    // executeMerge.
                    ds = this.connection.createStatement(sql_query);
                    data_rs = this.connection.executeQuery(ds, new QueryParameterCollection(), 0);
                } finally {
                    if (data_rs != null) {
                        try {
                            data_rs.close();
                        } catch (Exception e) {
                        }
                    }

                    if (ds != null) {
                        try {
                            ds.close();
                        } catch (Exception e) {
                        }
                    }

                }

            } else {
                // Any null argument ends here without running SQL.
                throw new Exception("Lack of the table name or the column information for changing column data type or column size or scale.");
            }
        }
    }
}
