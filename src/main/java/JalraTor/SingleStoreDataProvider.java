/*
 * Adapts the MySQL data context for SingleStore. It reuses the parent's connection and query
 * handling but loads its own driver class, turns on explicit joins in the schema model, rebuilds
 * CREATE TABLE statements through a MySQL dialect builder, and supplies its own list mapping JDBC
 * types to column definitions. Merges are written as INSERT ... SELECT ... ON DUPLICATE KEY
 * UPDATE. Column metadata from the parent is post-processed with SHOW KEYS so that indexed columns
 * get an extra flag set.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class SingleStoreDataProvider extends MySqlDataContext{

    public static final String connectionClassName2 = "cdata.jdbc.singlestore.SingleStoreConnection";
    /**
     * Driver class that createDriver loads whatever class names it is given, and the prefix that
     * acceptsUrl matches against.
     */
    public static final String driverClassName2 = "cdata.jdbc.singlestore.SingleStoreDriver";

    /**
     * Passes the connection straight to the MySQL context; no state of its own is set here.
     */
    public SingleStoreDataProvider(IDataConnection connection){
        super(connection);
    }

    @Override
    public ParseSettings getSchemaModel() {
        // Takes the parent's settings and only turns on explicitJoin before returning them, so
        // everything else the MySQL context configures is kept.
        ParseSettings s = super.getSchemaModel();
        s.explicitJoin = true;
        return s;
    }

    @Override
    public void connect() throws Exception {
        // Connects exactly as the MySQL parent does, with no extra steps.
        super.connect();
    }

    @Override
    public String getDataAccessName() {
        return "SingleStore";
    }

    @Override
    public String getDefaultSchema() {
        return "SingleStoreDataAccess";
    }

    @Override
    protected boolean isLocalDateTimeType(String typeName) {
        // Reports every type name as a local date-time type without reading the argument, so any
        // string, including null, gives true.
        return true;
    }

    @Override
    protected DriverLoader createDriver(String driverClass, String connectionClass, HashMap<String, String> props) throws Exception {
        // Ignores the driverClass, connectionClass and props arguments and always loads
        // driverClassName2.
        return DriverLoader.load(driverClassName2);
    }

    @Override
    public String modifyStatement(SqlStatement statement) throws Exception {
        // Only CREATE TABLE statements are rebuilt here; every other statement type is handed to
        // the MySQL parent.
        if (statement instanceof SqlCreateTableStatement)
        {
            SqlParser parser = new SqlParser(statement);
            // The optional query modifier is given the parser before the build; when queryModifier
            // is null this step is skipped and the statement is built as received.
            if (queryModifier != null)
            {
                queryModifier.modify(parser);
            }
            // The same rebuildOptions go to both the MySQL dialect and the builder, so the CREATE
            // TABLE text follows the dialect's rules under those options.
            SqlBuilder builder = SqlBuilder.createBuilder(new MySqlDialect(rebuildOptions));
            builder.setBuildOptions(rebuildOptions);
            return builder.build(statement);
        }
        return super.modifyStatement(statement);
    }

    @Override
    protected String buildConnectionString(HashMap<String, String> options) throws Exception
    {
        // Connection strings are not built for this provider; every call fails with a
        // ConnectorException tagged SingleStore.
        throw new ConnectorException("SingleStore", "The SingleStore could not invoked this method.");
    }

    @Override
    protected Vector createDataTypeList() {
        
        // A new Vector of TypeInfo2 entries is built on each call, one block per entry.
        // Placeholders {0} and {1} in createFormat correspond, in order, to the names listed in
        // createParams.
        Vector types = new Vector();

        {
            // VARCHAR takes a single length parameter and lists 255 as its maxPrecision, with
            // supportsMax false.
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "VARCHAR";
            type.dataType = Types.VARCHAR;
            type.maxPrecision = 255;
            type.createFormat = "VARCHAR({0})";
            type.createParams = "length";
            type.providerType = "VARCHAR";
            type.supportsMax = false;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }

        {
            // A second entry for Types.VARCHAR maps to LONGTEXT with Integer.MAX_VALUE precision
            // and supportsMax true. This gives an unbounded text form beside the 255-limited
            // VARCHAR.
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "LONGTEXT";
            type.dataType = Types.VARCHAR;
            type.maxPrecision = Integer.MAX_VALUE;
            type.createFormat = "LONGTEXT";
            type.createParams = null;
            type.providerType = "VARCHAR";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }



        {
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "CHAR";
            type.dataType = Types.CHAR;
            type.maxPrecision = 255;
            type.createFormat = "CHAR({0})";
            type.createParams = "length";
            type.providerType = "CHAR";
            type.supportsMax = false;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }

        {
            // LONGTEXT appears again for CHAR; baseDataType records VARCHAR while dataType stays
            // CHAR and providerType is CHAR.
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "LONGTEXT";
            type.baseDataType = Types.VARCHAR;
            type.dataType = Types.CHAR;
            type.maxPrecision = Integer.MAX_VALUE;
            type.createFormat = "LONGTEXT";
            type.createParams = null;
            type.providerType = "CHAR";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }

        {
            // BIT is mapped to Types.BOOLEAN rather than Types.BIT, with a fixed format and no
            // create parameters.
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "BIT";
            type.dataType = Types.BOOLEAN;
            type.maxPrecision = 5;
            type.createFormat = "BIT";
            type.createParams = null;
            type.providerType = "BIT";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }


        {
            // Both BINARY and VARBINARY map to LONGBLOB, and each entry keeps its own JDBC
            // dataType and providerType.
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "LONGBLOB";
            type.dataType = Types.BINARY;
            type.maxPrecision = Integer.MAX_VALUE;
            type.createFormat = "LONGBLOB";
            type.createParams = null;
            type.providerType = "BINARY";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }

        {
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "LONGBLOB";
            type.dataType = Types.VARBINARY;
            type.maxPrecision = Integer.MAX_VALUE;
            type.createFormat = "LONGBLOB";
            type.createParams = null;
            type.providerType = "VARBINARY";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }

        {
            // The integer and floating types use fixed formats with no create parameters;
            // maxPrecision lists 19 for BIGINT, 10 for INT, 5 for SMALLINT, 24 for FLOAT and 53
            // for DOUBLE.
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "BIGINT";
            type.dataType = Types.BIGINT;
            type.maxPrecision = 19;
            type.createFormat = "BIGINT";
            type.createParams = null;
            type.providerType = "BIGINT";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }

        {
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "INT";
            type.dataType = Types.INTEGER;
            type.maxPrecision = 10;
            type.createFormat = "INT";
            type.createParams = null;
            type.providerType = "INTEGER";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }

        {
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "SMALLINT";
            type.dataType = Types.SMALLINT;
            type.maxPrecision = 5;
            type.createFormat = "SMALLINT";
            type.createParams = null;
            type.providerType = "SMALLINT";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }

        {
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "FLOAT";
            type.dataType = Types.FLOAT;
            type.maxPrecision = 24;
            type.createFormat = "FLOAT";
            type.createParams = null;
            type.providerType = "FLOAT";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }

        {
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "DOUBLE";
            type.dataType = Types.DOUBLE;
            type.maxPrecision = 53;
            type.createFormat = "DOUBLE";
            type.createParams = null;
            type.providerType = "DOUBLE";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }

        {
            // DECIMAL alone takes two create parameters, precision and scale. Its defaults are 30
            // and 0, so filling the format with them gives DECIMAL(30, 0).
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "DECIMAL";
            type.dataType = Types.DECIMAL;
            type.maxPrecision = 65;
            type.createFormat = "DECIMAL({0}, {1})";
            type.createParams = "precision, scale";
            type.providerType = "DECIMAL";
            type.supportsMax = true;
            type.useMaxSize = false;
            type.defaultPrecision = "30";
            type.defaultScale = "0";
            types.add(type);
        }


        {
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "DATE";
            type.dataType = Types.DATE;
            type.maxPrecision = 3;
            type.createFormat = "DATE";
            type.createParams = null;
            type.providerType = "DATE";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }

        {
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "TIME";
            type.dataType = Types.TIME;
            type.maxPrecision = 5;
            type.createFormat = "TIME";
            type.createParams = null;
            type.providerType = "TIME";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }

        {
            TypeInfo2 type = new TypeInfo2();
            // DATETIME takes a single precision parameter with maxPrecision 6 and lists DATETIME
            // as its own alias; supportsMax and useMaxSize are both false.
            type.typeName = "DATETIME";
            type.dataType = Types.TIMESTAMP;
            type.maxPrecision =6;
            type.createFormat = "DATETIME({0})";
            type.createParams = "precision";
            type.providerType = "TIMESTAMP";
            type.supportsMax = false;
            type.useMaxSize = false;
            type.defaultPrecision = null;
            type.defaultScale = null;
            type.aliases = new String[]{"DATETIME"};
            types.add(type);
        }

        {
            // The unsigned integer entries put a raw numeric code in dataType and the matching
            // signed java.sql.Types constant in baseDataType.
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "UNSIGNED TINYINT";
            type.dataType = 994;
            type.baseDataType = Types.TINYINT;
            type.maxPrecision = 3;
            type.createFormat = "UNSIGNED TINYINT";
            type.createParams = null;
            type.providerType = "UNSIGNED TINYINT";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }




        {
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "UNSIGNED SMALLINT";
            type.dataType = 1005;
            type.baseDataType = Types.SMALLINT;
            type.maxPrecision = 5;
            type.createFormat = "UNSIGNED SMALLINT";
            type.createParams = null;
            type.providerType = "UNSIGNED SMALLINT";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }




        {
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "UNSIGNED INT";
            type.dataType = 1004;
            type.baseDataType = Types.INTEGER;
            type.maxPrecision = 10;
            type.createFormat = "UNSIGNED INT";
            type.createParams = null;
            type.providerType = "UNSIGNED INTEGER";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }


        {
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "UNSIGNED BIGINT";
            type.dataType = 995;
            type.baseDataType = Types.BIGINT;
            type.maxPrecision = 19;
            type.createFormat = "UNSIGNED BIGINT";
            type.createParams = null;
            type.providerType = "UNSIGNED BIGINT";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }

        {
            // The UUID entry is a VARCHAR whose maxPrecision of 36 matches the length in its type
            // name, with createParams null and useMaxSize false.
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "VARCHAR(36)";
            type.dataType = 66647;
            type.maxPrecision = 36;
            type.createFormat = "VARCHAR({0})";
            type.createParams = null;
            type.providerType = "UUID";
            type.supportsMax = false;
            type.useMaxSize = false;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }

        {
            // TIMESTAMP uses providerType TIMESTAMP_TZ with a raw dataType code, baseDataType
            // TIMESTAMP and a precision parameter up to 6. It is kept separate from the DATETIME
            // entry, which maps plain Types.TIMESTAMP.
            TypeInfo2 type = new TypeInfo2();
            type.typeName = "TIMESTAMP";
            type.dataType = 132184;
            type.baseDataType = Types.TIMESTAMP;
            type.maxPrecision = 6;
            type.createFormat = "TIMESTAMP({0})";
            type.createParams = "precision";
            type.providerType = "TIMESTAMP_TZ";
            type.supportsMax = true;
            type.useMaxSize = true;
            type.defaultPrecision = null;
            type.defaultScale = null;
            types.add(type);
        }
        return types;
    }


    @Override
    protected String buildMergeQuery(String table, String alias, List<String> columns, int[] keyColumns) throws Exception {
        // on collects the comma-separated quoted column list that serves as both the INSERT target
        // columns and the SELECT list; update collects col=VALUES(col) pairs.
        StringBuilder on = new StringBuilder();
        StringBuilder update = new StringBuilder();

        for (int i = 0; i < columns.size(); i++) {
            String colName = columns.get(i);
            // Checking update is enough for both builders because they grow together, and no comma
            // is written before the first column.
            if (update.length() > 0) {
                on.append(",");
                update.append(",");
            }
            on.append(quoteName(colName));
            update.append(quoteName(colName)).append("=").append("VALUES(").append(quoteName(colName)).append(")");
        }

        // For columns a and b the result is INSERT INTO table(qa,qb) SELECT qa,qb FROM alias AS B
        // ON DUPLICATE KEY UPDATE qa=VALUES(qa),qb=VALUES(qb), where q is the quoting from
        // quoteName. A source row that collides on a unique key overwrites every listed column of
        // the existing row.
        return "INSERT INTO " + table + "(" + on + ") " + "SELECT " + on.toString() + " FROM " + alias + " AS B ON DUPLICATE KEY UPDATE " + update.toString();
    }



    @Override
    public void mergeTablesWithColumns(SqlTable tab1, SqlTable tab2, ColumnInfo[] tab1Columns, ColumnInfo[] tab2Columns, WriteOptions options)throws Exception{
        // Upserts the rows of tab1 into tab2 with INSERT ... ON DUPLICATE KEY UPDATE

        String alias1  =  buildTableName(truncateTableForLength(tab1, maxNameLength));
        // Like alias1, the target name is truncated to maxNameLength before it is built, so both
        // sides of the statement use the shortened names when the originals are too long.
        String alias2 =  buildTableName(truncateTableForLength(tab2, maxNameLength));

        StringBuilder on = new StringBuilder();
        StringBuilder update = new StringBuilder();

        // Only tab1's column names drive the statement, so each copied column must also exist in
        // tab2 under the same name.
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < tab1Columns.length; i++) {
            columns.add(tab1Columns[i].getColumnName());
        }
        // The lists are built as in buildMergeQuery: on holds quoted names joined by commas, and
        // update holds the col=VALUES(col) pairs.
        for (int i = 0; i < columns.size(); i++) {
            String colName = columns.get(i);
            if (update.length() > 0) {
                on.append(",");
                update.append(",");
            }
            on.append(quoteName(colName));
            update.append(quoteName(colName)).append("=").append("VALUES(").append(quoteName(colName)).append(")");
        }

        // tab2 is the INSERT target and tab1 is the SELECT source, aliased B.
        String table = alias2;
        String alias = alias1;

        String strSql = "INSERT INTO " + table + "(" + on.toString() + ") "
                + "SELECT " + on.toString() + " FROM " + alias 
                + " AS B ON DUPLICATE KEY UPDATE " + update.toString();
        // The text is wrapped in a parser with StatementType.UNKNOWN and passed to runQuery rather
        // than returned, so the merge runs within this call.
        SqlParser createtable = new SqlParser(strSql, null, StatementType.UNKNOWN);
        SQLQuery query = new SQLQuery(createtable, 1);
        runQuery(query, null, 0);
    }



    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String table, String search)throws Exception{

        // Starts from the parent's column array and replaces entries in place, so the array
        // returned is the one the parent produced, with key columns swapped for new ColumnInfo
        // objects.
        ColumnInfo[] columns =  super.getColumns( catalog,  schema,  table, search);

        SqlTable sqlTable = SqlTable.createBuilder(catalog, schema, table).build();
        // SHOW KEYS gives one row per column per index, so a column that belongs to several
        // indexes is matched more than once; each repeat sets the same flag again.
        ResultSetReader resultSetReader = executeSimpleQuery("SHOW KEYS FROM " + buildTableName(sqlTable), null);
        while (resultSetReader.next()){

            String columnName = resultSetReader.getString("COLUMN_NAME");

            for (int i = 0; i <columns.length ; i++) {

                ColumnInfo columnInfo = columns[i];

                // Names are compared ignoring case, so a key row naming ID updates a column
                // reported as id.
                if(StringUtils3.equalsIgnoreCase(columnName, columnInfo.getColumnName())){

                    // Rebuilds the ColumnInfo with every field copied from the old one except the
                    // argument between the readonly and auto-increment values, which is set to
                    // true.
                    columns[i] = ColumnInfo.createFrom(
                            columnInfo,
                            columnInfo.getOrdinal(),
                            columnInfo.getCatalogName(),
                            columnInfo.getSchemaName(),
                            columnInfo.getTableName(),
                            columnInfo.getTableAlias(),
                            columnInfo.getColumnName(),
                            columnInfo.getColumnAlias(),
                            columnInfo.getDataType(),
                            columnInfo.getBinaryDataType(),
                            columnInfo.getColumnSize(),
                            columnInfo.getPrecision(),
                            columnInfo.getScale(),
                            columnInfo.getIsDbGenerated(),
                            columnInfo.getIsOwnedByDB(),
                            columnInfo.getIsHidden(),
                            columnInfo.getIsNullable(),
                            columnInfo.getIsReadonly(),
                            true,
                            columnInfo.getIsAutoIncrement(),
                            columnInfo.getDescription(),
                            columnInfo.getReference());

                }

            }

        }
        return columns;
    }

    public static boolean acceptsUrl(String url){
        // Returns false for null or empty input. Otherwise the URL must begin with
        // driverClassName2, compared ignoring case, so a string starting with the driver class
        // name passes while one starting with jdbc: does not.
        return StringUtils3.isNullOrEmpty(url) == false &&
                StringUtils3.startsWithIgnoreCase(url, driverClassName2);
    }
}
