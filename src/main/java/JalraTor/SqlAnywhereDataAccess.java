/*
 * Adapts the generic SQL driver layer to SAP SQL Anywhere. Schema, primary key and foreign key
 * lookups run their own queries against the sys catalog tables through executeSimpleQuery. Column,
 * table and procedure lookups use the JDBC DatabaseMetaData of jdbcConnection and hand the result
 * sets to the inherited read helpers. Catalog arguments are set to null or left out of the
 * queries, because the results here carry no catalog. Type handling remaps some JDBC type codes,
 * stores Boolean values as 1 or 0, and builds the server's list of column types, whose date and
 * time entries depend on the server version.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataConnection;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Data access for SAP SQL Anywhere through its JDBC driver.
 */
public class SqlAnywhereDataAccess extends SqlStandardDriver
{
    public static final String CONNECTION_CLASS = "sap.jdbc4.sqlanywhere.IConnection";
    /**
     * isDriverClassName compares a configured driver class name against this name.
     */
    public static final String DRIVER_CLASS = "sap.jdbc4.sqlanywhere.IDriver";
    /**
     * One loader instance is shared by the whole class; createDriver hands it out for every
     * connection.
     */
    public static final DriverLoader DRIVER_FACTORY = new SqlAnywhereDriver();

    public SqlAnywhereDataAccess( IDataConnection conn )
    {
        super( conn );
    }

    @Override
    public ParseSettings getSchemaModel()
    {
        ParseSettings settings = super.getSchemaModel();
        // Only explicitJoin changes; every other setting stays as the superclass built it.
        settings.explicitJoin = true;
        return settings;
    }

    //
    // Overrides
    //
    @Override
    public SchemaInfo[] getSchemas( String catalog )
        throws Exception
    {
        // The catalog argument is discarded, so null is what readSchemas receives.
        catalog = null;
        ensureConnected();
        // Each database user in sys.sysuser is reported as a schema named by its user_name, with a
        // NULL catalog column.
        ResultSetReader reader = executeSimpleQuery(
            "SELECT user_name as TABLE_SCHEM, NULL as TABLE_CAT FROM sys.sysuser", null );

        return readSchemas( reader, catalog );
    }

    @Override
    public ColumnInfo[] getColumns( String catalog, String schema, String table, String column )
        throws Exception
    {
        // The catalog is forced to null before it reaches the log line, the primary key lookup,
        // the JDBC call and readColumns.
        catalog = null;
        // Schema and table are normalized once, here, so the primary key lookup and the column
        // query both use the same identifiers.
        schema = normalizeIdentifier(schema);
        table = normalizeIdentifier(table);
        ensureConnected();
        logMessage( StringUtils3.format( "Invoking getColumns({0}, {1}, {2})", new String[] { catalog, schema, table } ), 2 );
        //Getting Primary Key info first
        PrimaryKeyInfo[] primaryKeyInfos =
            getPrimaryKeys( catalog, schema, table );

        // Collects the column names of the table's primary key; it stays empty when no key rows
        // come back or the lookup returns null.
        List<String> pkKeys = new ArrayList<String>();

        if ( primaryKeyInfos != null )
        {
            for ( PrimaryKeyInfo pk : primaryKeyInfos )
                pkKeys.add( pk.getColumnName() );
        }

        ResultSet columnResultSet;
        // The column argument is not passed on; a null column pattern makes JDBC return every
        // column of the matching table.
        columnResultSet = jdbcConnection.getMetaData().getColumns( catalog, schema, table, null );
        // readColumns gets the primary key column names together with the column rows and the
        // normalized schema and table.
        return readColumns( new ResultSetReader( columnResultSet ), pkKeys, catalog, schema, table );
    }

    @Override
    public TableInfo[] getTables( String catalog, String schemaPattern, String tablePattern, String[] types )
        throws Exception
    {
        // The catalog argument is replaced by null; the patterns and type filter go to the
        // superclass unchanged.
        return super.getTables( null, schemaPattern, tablePattern, types );
    }

    @Override
    public SpInfo[] getProcedures( String catalog, String schemaPattern, String procedurePattern )
        throws Exception
    {
        catalog = null;
        ensureConnected();
        logMessage( StringUtils3.format( "Invoking getProcedures({0}, {1}, {2})", new String[] { catalog, schemaPattern, procedurePattern } ), 5 );

        // Only the schema pattern narrows the JDBC call; a null procedure pattern lists every
        // procedure, and procedurePattern reaches only readProcedures.
        ResultSet rs = jdbcConnection.getMetaData().getProcedures( catalog, schemaPattern, null );

        return readProcedures( new ResultSetReader( rs ), catalog, schemaPattern, procedurePattern );
    }

    @Override
    public SpParameterInfo[] getProcedureParameters( String catalog, String schemaPattern, String procedurePattern )
        throws Exception
    {
        catalog = null;
        ensureConnected();
        logMessage( StringUtils3.format( "Invoking getProcedureParameters({0}, {1}, {2})", new String[] { catalog, schemaPattern, procedurePattern } ), 5 );

        // Unlike getProcedures, this passes the procedure pattern to JDBC; the null column pattern
        // returns all parameter rows of the matching procedures.
        ResultSet rs = jdbcConnection.getMetaData().getProcedureColumns( catalog, schemaPattern, procedurePattern, null );

        return readProcedureParameters( new ResultSetReader( rs ), catalog, schemaPattern, procedurePattern );
    }

    @Override
    public SpInfo[] getFunctions( String catalog, String schemaPattern, String procedurePattern )
        throws Exception
    {
        return new SpInfo[0];
    }

    @Override
    public SpParameterInfo[] getFunctionParameters( String catalog, String schemaPattern, String procedurePattern )
        throws Exception
    {
        return new SpParameterInfo[0];
    }

    //
    // Extended interface
    //
    @Override
    public PrimaryKeyInfo[] getPrimaryKeys( String catalog, String schema, String table )
        throws Exception
    {
        ensureConnected();
        logMessage( StringUtils3.format( "Invoking getPrimaryKeys({0}, {1}, {2})", new String[] { catalog, schema, table } ), 5 );
        // The catalog is logged but fetchPrimaryKeys does not use it in its query.
        return fetchPrimaryKeys( catalog, schema, table );
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys( String catalog, String schema, String table, int direction )
        throws Exception
    {
        ensureConnected();
        logMessage( StringUtils3.format( "Invoking getForeignKeys({0}, {1}, {2}, {3})",
            new String[] { catalog, schema, table, direction + "" } ), 5 );
        // direction decides whether schema and table filter the referencing or the referenced side
        // of each key; see fetchForeignKeys.
        return fetchForeignKeys(catalog, schema, table, direction);
    }

    @Override
    protected TableInfo[] getTablesInternal( String catalog, String schemaPattern, String tablePattern, boolean isTable )
        throws Exception
    {
        // Each call asks JDBC for one table type only, TABLE or VIEW, as isTable selects.
        ResultSet rs = jdbcConnection.getMetaData().getTables( catalog, schemaPattern, tablePattern, new String[] { isTable ? "TABLE" : "VIEW" } );

        return readTables( new ResultSetReader( rs ), catalog, schemaPattern, isTable );
    }

    @Override
    protected DataAccessHelper createQueryModifier()
    {
        return new DataAccessHelper( this, false, true );
    }

    @Override
    protected DriverLoader createDriver( String driverClassName, String driverPathName, HashMap<String, String> jvmProperties )
        throws Exception
    {
        // The class name, path and JVM properties are not used; every connection gets the same
        // static loader.
        return DRIVER_FACTORY;
    }

    @Override
    protected int mapJdbcType( int type )
    {
        // java.sql.Types BLOB (2004) is returned unchanged before the superclass mapping can alter
        // it.
        if ( type == 2004 )
            return 2004;

        // BIT (-7) is reported as BOOLEAN (16).
        if ( type == -7 )
            return 16;

        // REAL (7) is reported as FLOAT (6).
        if ( type == 7 )
            return 6;

        return super.mapJdbcType( type );
    }

    @Override
    protected int normalizeType( int type )
    {
        switch ( type )
        {
            case 16:
                // BOOLEAN (16) becomes INTEGER (4); every other code passes through as it is.
                return 4;

            default:
                return type;
        }
    }

    @Override
    public Object convertValue( Object value, int xJdbcType, int maxLength )
        throws Exception
    {
        // A Boolean is stored as an Integer, true as 1 and false as 0. Null and every other value
        // go to the superclass, since instanceof is false for null.
        if ( value instanceof Boolean )
            return ( Boolean ) value ? 1 : 0;
        return super.convertValue( value, xJdbcType, maxLength );
    }

    @Override
    public String getDataAccessName()
    {
        return "SQLAnywhereDataAccess";
    }

    @Override
    protected Vector createDataTypeList()
    {
        Vector localTypes = new Vector();
        // ver stays 0 if the version lookup fails, which selects the datetime branch further down.
        int ver = 0;

        try
        {
            // Only the low part of the server version is compared against 8 below.
            ver = getServerVersion().low;
        }
        catch ( Exception eAr )
        {
            // A failed version lookup is logged and ignored, so building the list of types still
            // completes.
            log2( 2, "[Sql Server] Retrieveing server version is failed. Error:{0}", new Object[] { StringUtils3.getMessage( eAr ) } );
        }

        // Each entry below is a new TypeInfo2 with its fields set and then added to the list, in
        // the order the types are listed.
        TypeInfo2 ti = new TypeInfo2();
        ti.typeName = "nvarchar";
        ti.dataType = 12;
        ti.maxPrecision = 32767;
        ti.createFormat = "nvarchar({0})";
        ti.createParams = "length";
        ti.providerType = "VARCHAR";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;

        localTypes.add( ti );

        ti = new TypeInfo2();
        // ntext is entered under VARCHAR (12) with Integer.MAX_VALUE as its maximum, next to
        // nvarchar with a maximum of 32767.
        ti.typeName = "ntext";
        ti.dataType = 12;
        ti.maxPrecision = Integer.MAX_VALUE;
        ti.createFormat = "ntext";
        ti.createParams = null;
        ti.providerType = "VARCHAR";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;

        localTypes.add( ti );

        ti = new TypeInfo2();
        ti.typeName = "nchar";
        ti.dataType = 1;
        ti.maxPrecision = 32767;
        ti.createFormat = "nchar({0})";
        ti.createParams = "length";
        ti.providerType = "CHAR";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;

        localTypes.add( ti );

        ti = new TypeInfo2();
        // A second ntext entry is filed under CHAR (1) with VARCHAR (12) as its base data type, so
        // CHAR values longer than nchar allows also have an ntext target.
        ti.typeName = "ntext";
        ti.baseDataType = 12;
        ti.dataType = 1;
        ti.maxPrecision = Integer.MAX_VALUE;
        ti.createFormat = "ntext";
        ti.createParams = null;
        ti.providerType = "CHAR";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;

        localTypes.add( ti );

        ti = new TypeInfo2();
        ti.typeName = "bit";
        // bit is filed under BOOLEAN (16), the code that mapJdbcType gives BIT columns.
        ti.dataType = 16;
        ti.maxPrecision = 1;
        ti.createFormat = "bit";
        ti.createParams = null;
        ti.providerType = "BIT";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        ti.aliases = new String[] { "bit" };

        localTypes.add( ti );

        ti = new TypeInfo2();
        ti.typeName = "binary";
        ti.dataType = -2;
        ti.maxPrecision = 32767;
        ti.createFormat = "binary({0})";
        ti.createParams = "length";
        ti.providerType = "BINARY";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        // binary and varbinary both list image as an alias.
        ti.aliases = new String[] { "image", "binary" };

        localTypes.add( ti );

        ti = new TypeInfo2();
        ti.typeName = "varbinary";
        ti.dataType = -3;
        ti.maxPrecision = 32767;
        ti.createFormat = "varbinary({0})";
        ti.createParams = "length";
        ti.providerType = "VARBINARY";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        ti.aliases = new String[] { "image", "varbinary" };

        localTypes.add( ti );

        ti = new TypeInfo2();
        ti.typeName = "bigint";
        ti.dataType = -5;
        ti.maxPrecision = 19;
        ti.createFormat = "bigint";
        ti.createParams = null;
        ti.providerType = "BIGINT";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        ti.aliases = new String[] { "bigint" };

        localTypes.add( ti );

        ti = new TypeInfo2();
        ti.typeName = "int";
        ti.dataType = 4;
        ti.maxPrecision = 10;
        ti.createFormat = "int";
        ti.createParams = null;
        ti.providerType = "INTEGER";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        ti.aliases = new String[] { "int" };

        localTypes.add( ti );

        ti = new TypeInfo2();
        ti.typeName = "smallint";
        ti.dataType = 5;
        ti.maxPrecision = 5;
        ti.createFormat = "smallint";
        ti.createParams = null;
        ti.providerType = "SMALLINT";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        ti.aliases = new String[] { "smallint" };

        localTypes.add( ti );

        ti = new TypeInfo2();
        // The two float entries split by precision: FLOAT (6) up to 24 and DOUBLE up to 53, both
        // written as float({0}).
        ti.typeName = "float";
        ti.dataType = 6;
        ti.maxPrecision = 24;
        ti.createFormat = "float({0})";
        ti.createParams = "precision";
        ti.providerType = "FLOAT";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        ti.aliases = new String[] { "float" };

        localTypes.add( ti );

        ti = new TypeInfo2();
        ti.typeName = "float";
        ti.dataType = java.sql.Types.DOUBLE;
        ti.maxPrecision = 53;
        ti.createFormat = "float({0})";
        ti.createParams = "precision";
        ti.providerType = "DOUBLE";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        ti.aliases = new String[] { "double" };

        localTypes.add( ti );

        ti = new TypeInfo2();
        ti.typeName = "decimal";
        ti.dataType = java.sql.Types.DECIMAL;
        ti.maxPrecision = 38;
        ti.createFormat = "decimal({0},{1})";
        ti.createParams = "precision, scale";
        ti.providerType = "DECIMAL";
        ti.supportsMax = true;
        // decimal is the only entry here with useMaxSize false and with default precision and
        // scale, 38 and 0; money and numeric are aliases of it.
        ti.useMaxSize = false;
        ti.defaultPrecision = "38";
        ti.defaultScale = "0";
        ti.aliases = new String[] { "decimal", "money", "numeric" };

        localTypes.add( ti );

        // A server whose version low part is above 8 gets separate date and time types; otherwise
        // (including a failed lookup) DATE (91) and TIME (92) both map to datetime.
        if ( ver > 8 )
        {
            ti = new TypeInfo2();
            ti.typeName = "date";
            ti.dataType = 91;
            ti.maxPrecision = 3;
            ti.createFormat = "date";
            ti.createParams = null;
            ti.providerType = "DATE";
            ti.supportsMax = true;
            ti.useMaxSize = true;
            ti.defaultPrecision = null;
            ti.defaultScale = null;
            ti.aliases = new String[] { "date" };

            localTypes.add( ti );

            ti = new TypeInfo2();
            ti.typeName = "time";
            ti.dataType = 92;
            ti.maxPrecision = 5;
            ti.createFormat = "time";
            ti.createParams = null;
            ti.providerType = "TIME";
            ti.supportsMax = true;
            ti.useMaxSize = true;
            ti.defaultPrecision = null;
            ti.defaultScale = null;
            ti.aliases = new String[] { "time" };

            localTypes.add( ti );
        }
        else
        {
            ti = new TypeInfo2();
            ti.typeName = "datetime";
            ti.dataType = 91;
            ti.maxPrecision = 3;
            ti.createFormat = "datetime";
            ti.createParams = null;
            ti.providerType = "DATE";
            ti.supportsMax = true;
            ti.useMaxSize = true;
            ti.defaultPrecision = null;
            ti.defaultScale = null;
            ti.aliases = new String[] { "date" };

            localTypes.add( ti );

            ti = new TypeInfo2();
            ti.typeName = "datetime";
            ti.dataType = 92;
            ti.maxPrecision = 5;
            ti.createFormat = "datetime";
            ti.createParams = null;
            ti.providerType = "TIME";
            ti.supportsMax = true;
            ti.useMaxSize = true;
            ti.defaultPrecision = null;
            ti.defaultScale = null;
            ti.aliases = new String[] { "time" };

            localTypes.add( ti );
        }

        // TIMESTAMP (93) maps to datetime whatever the server version.
        ti = new TypeInfo2();
        ti.typeName = "datetime";
        ti.dataType = 93;
        ti.maxPrecision = 8;
        ti.createFormat = "datetime";
        ti.createParams = null;
        ti.providerType = "TIMESTAMP";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        ti.aliases = new String[] { "datetime" };

        localTypes.add( ti );

        ti = new TypeInfo2();
        ti.typeName = "timestamp with time zone";
        // This entry uses a type code outside java.sql.Types, with TIMESTAMP as its base data
        // type.
        ti.dataType = 132184;
        ti.baseDataType = java.sql.Types.TIMESTAMP;
        ti.maxPrecision = 8;
        ti.createFormat = "timestamp with time zone";
        ti.createParams = null;
        ti.providerType = "TIMESTAMP_TZ";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        ti.aliases = new String[] { "timestamp with time zone" };

        localTypes.add( ti );

        return localTypes;
    }

    /**
     * Reads primary key columns from the sys catalog tables. The catalog argument is not used, and
     * null schema or table leaves that filter out. Any failure, including a failed query, is
     * rethrown as a ConnectorException built from the exception's message.
     */
    protected PrimaryKeyInfo[] fetchPrimaryKeys( String catalog, String schema, String table )
        throws Exception
    {
        List<PrimaryKeyInfo> result = new ArrayList<PrimaryKeyInfo>();

        try
        {
            StringBuilder sqlQuery = new StringBuilder();
            QueryParameterCollection params = new QueryParameterCollection();

            // Filters are collected first and the SELECT is put in front of them afterwards; each
            // starts with AND because the base query ends with its own where clause.
            if ( schema != null )
            {
                sqlQuery.append( " AND " ).append( " u.user_name = ?" );
                // Parameters are added in the same order as their ? placeholders, schema first and
                // then table, which positional binding needs.
                params.add( new QueryParameter( "schema", schema ) );
            }

            if ( table != null )
            {
                sqlQuery.append( " AND " ).append( " t.table_name = ?" );
                params.add( new QueryParameter( "table", table ) );
            }

            // With both filters the query ends "where idx.index_category = 1 AND  u.user_name = ?
            // AND  t.table_name = ?". KeySeq adds 1 to the sequence, so a sequence of 0 becomes
            // key position 1.
            sqlQuery.insert(0, "SELECT (i.sequence + 1) as KeySeq, c.column_name as ColumnName, t.table_name as TableName, idx.index_name as KeyName, u.user_name as SchemaName, NULL as CatalogName\n" +
                               "FROM \n" +
                               "sys.sysidxcol as i \n" +
                               "left join sys.SYSTABCOL c on i.column_id = c.column_id and i.table_id = c.table_id \n" +
                               "left join sys.SYSTAB t on c.table_id = t.table_id \n" +
                               "left join sys.sysidx idx on i.table_id = idx.table_id and i.index_id = idx.index_id \n" +
                               "left join sys.sysuser u on t.creator = u.user_id\n" +
                               "where idx.index_category = 1"  );

            ResultSetReader reader = null;
            try
            {
                reader = executeSimpleQuery( sqlQuery.toString(), params );

                while ( reader.next() )
                {
                    result.add(
                        new PrimaryKeyInfo(
                            reader.getShort( "KeySeq" ),
                            reader.getString( "KeyName" ),
                            reader.getString( "CatalogName" ),
                            reader.getString( "SchemaName" ),
                            reader.getString( "TableName" ),
                            reader.getString( "ColumnName"),
                            null ) );
                }
            }
            finally
            {
                // The null check covers executeSimpleQuery throwing before reader is assigned;
                // otherwise the reader is closed even when reading a row fails.
                if (reader != null) {
                    reader.close();
                }
            }
        }
        catch ( Exception ex )
        {
            throw new ConnectorException( "RealDbDataAccess", ExceptionText.getMessage( ex ) );
        }
        logMessage( "Success getPrimaryKeyInfos. Count:" + result.size(), 5 );
        return result.toArray( new PrimaryKeyInfo[ result.size() ] );
    }

    /**
     * Reads foreign key column pairs from the sys catalog tables. direction 1 filters on the
     * referencing table (uf, tf); any other value filters on the referenced table (up, tp). Any
     * failure is rethrown as a ConnectorException built from the exception's message.
     */
    protected ForeignKeyInfo[] fetchForeignKeys( String catalog, String schema, String table, int direction )
        throws Exception
    {
        List<ForeignKeyInfo> result = new ArrayList<ForeignKeyInfo>();

        try
        {
            StringBuilder sqlQuery = new StringBuilder();
            QueryParameterCollection params = new QueryParameterCollection();

            String whereSchemaField = "";
            String whereTableField = "";

            if ( direction == 1 )
            {
                whereSchemaField = "uf.user_name";
                whereTableField = "tf.table_name";
            }
            else
            {
                whereSchemaField = "up.user_name";
                whereTableField = "tp.table_name";
            }

            if ( schema != null )
            {
                // The base query has no WHERE of its own, so the first filter opens one and the
                // second joins with AND.
                if ( sqlQuery.length() == 0 )
                    sqlQuery.append( " WHERE " );
                else
                    sqlQuery.append( " AND " );

                sqlQuery.append( " " ).append( whereSchemaField ).append( " = ?" );
                params.add( new QueryParameter( "schema", schema ) );
            }

            if ( table != null )
            {
                if ( sqlQuery.length() == 0 )
                    sqlQuery.append( " WHERE " );
                else
                    sqlQuery.append( " AND " );

                sqlQuery.append( " " ).append( whereTableField ).append( " = ?" );
                // For schema "S", table "T" and direction 1 the tail is " WHERE  uf.user_name = ?
                // AND  tf.table_name = ?", with parameters bound in that order.
                params.add( new QueryParameter( "table", table ) );
            }

            // The inner join keeps only the index column rows that belong to foreign key indexes.
            sqlQuery.insert( 0, "SELECT (i.sequence + 1) as KeySeq, idx.index_name as ForeignKeyName, idxp.index_name as PrimaryKeyName, NULL as CatalogName, uf.user_name as SchemaName, tf.table_name as TableName, cf.column_name as ColumnName, \n" +
                                "NULL as ReferencedCatalogName, up.user_name as ReferencedSchemaName, tp.table_name as ReferencedTableName,  cp.column_name as ReferencedColumnName\n" +
                                "FROM \n" +
                                "sys.SYSFKEY as f\n" +
                                "join sys.sysidxcol as i on f.foreign_index_id = i.index_id and f.foreign_table_id = i.table_id \n" +
                                "left join sys.SYSTAB tf on f.foreign_table_id = tf.table_id \n" +
                                "left join sys.SYSTAB tp on f.primary_table_id = tp.table_id \n" +
                                "left join sys.SYSTABCOL cf on i.column_id = cf.column_id and i.table_id = cf.table_id \n" +
                                "left join sys.SYSTABCOL cp on i.primary_column_id = cp.column_id and f.primary_table_id = cp.table_id \n" +
                                "left join sys.sysidx idx on i.table_id = idx.table_id and i.index_id = idx.index_id\n" +
                                "left join sys.sysidx idxp on f.primary_table_id = idxp.table_id and f.primary_index_id = idxp.index_id\n" +
                                "left join sys.sysuser uf on tf.creator = uf.user_id\n" +
                                "left join sys.sysuser up on tp.creator = up.user_id\n"  );

            ResultSetReader reader = null;

            try
            {
                reader = executeSimpleQuery( sqlQuery.toString(), params );

                while ( reader.next() )
                {
                    // The constructor takes the referenced side first, then the referencing side,
                    // then the primary key and foreign key names; these argument positions must
                    // follow the parameter order of ForeignKeyInfo.
                    result.add(
                        new ForeignKeyInfo(
                            reader.getShort( "KeySeq" ),
                            reader.getString( "ReferencedCatalogName" ),
                            reader.getString( "ReferencedSchemaName" ),
                            reader.getString( "ReferencedTableName" ),
                            reader.getString( "ReferencedColumnName" ),
                            reader.getString( "CatalogName" ),
                            reader.getString( "SchemaName" ),
                            reader.getString( "TableName" ),
                            reader.getString( "ColumnName" ),
                            reader.getString( "PrimaryKeyName" ),
                            reader.getString( "ForeignKeyName" ),
                            7, null ) );
                }
            }
            finally
            {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        catch ( Exception ex )
        {
            throw new ConnectorException( "RealDbDataAccess", ExceptionText.getMessage( ex ) );
        }
        logMessage( "Success getCDataForeignKeyInfos. Count:" + result.size(), 5 );
        return result.toArray( new ForeignKeyInfo[ result.size() ] );
    }

    public static boolean isDriverClassName( String driverClassName )
    {
        // Null or empty names give false without calling textEquals; any other name is compared
        // with DRIVER_CLASS through textEquals.
        return !StringUtils3.isNullOrEmpty( driverClassName ) && StringUtils3.textEquals( driverClassName, DRIVER_CLASS );
    }
}
