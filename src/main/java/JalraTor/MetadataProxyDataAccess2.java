/*
 * Wraps another IDataAccess so that each catalog, schema, table, column, procedure, function,
 * parameter and key lookup runs inside an OperationScope, opened from
 * ThreadFactoryProvider.INSTANCE under a name for that lookup. Each override opens the scope in
 * try-with-resources, calls begin, and attaches the request's catalog, schema and object arguments
 * as attributes. It then returns whatever the superclass call returns, so the scope is closed on a
 * normal return and on an exception alike. No state is kept between calls beyond the static names.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.ProxyIDataAccess;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

public class MetadataProxyDataAccess2 extends ProxyIDataAccess {
    /**
     * Session names are set in the static block from DriverInfo.PREFIX, so they are fixed once the
     * class loads.
     */
    private static String METADATA_CATALOGS;
    /**
     * Each of these names is passed to createSession by exactly one override below.
     */
    private static String METADATA_SCHEMAS;
    private static String METADATA_TABLES;
    private static String METADATA_COLUMNS;
    private static String METADATA_PROCEDURES;
    private static String METADATA_PROCEDURE_PARAMS;
    private static String METADATA_PRIMARY_KEYS;
    private static String METADATA_FOREIGN_KEYS;
    private static String METADATA_FUNCTIONS;
    private static String METADATA_FUNCTION_PARAMS;

    /**
     * Both arguments go straight to ProxyIDataAccess, which the overrides reach through super to
     * do the actual lookup.
     */
    public MetadataProxyDataAccess2(final IDataConnection connection, final IDataAccess access) {
        super(connection, access);
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        // The scope stays open until super returns or throws, so it spans the whole delegated
        // call; there are no attributes because the lookup takes no arguments.
        try (final OperationScope acc = ThreadFactoryProvider.INSTANCE.createSession(MetadataProxyDataAccess2.METADATA_CATALOGS)) {
            acc.begin();
            return super.getCatalogs();
        }
    }

    @Override
    public SchemaInfo[] getSchemas(final String catalog) throws Exception {
        try (final OperationScope acc = ThreadFactoryProvider.INSTANCE.createSession(MetadataProxyDataAccess2.METADATA_SCHEMAS)) {
            acc.begin();
            // Every override uses attribute keys starting with "db.metadata."; the catalog
            // argument is handed to setAttribute as it arrives, null included.
            acc.setAttribute("db.metadata.catalog", catalog);
            return super.getSchemas(catalog);
        }
    }

    @Override
    public TableInfo[] getTables(final String catalog, final String schemaPattern, final String tableNamePattern, final String[] types) throws Exception {
        // The types filter is forwarded but not recorded; only the catalog, schema and table
        // patterns are.
        try (final OperationScope acc = ThreadFactoryProvider.INSTANCE.createSession(MetadataProxyDataAccess2.METADATA_TABLES)) {
            acc.begin();
            acc.setAttribute("db.metadata.catalog", catalog);
            acc.setAttribute("db.metadata.schema", schemaPattern);
            acc.setAttribute("db.metadata.table", tableNamePattern);
            return super.getTables(catalog, schemaPattern, tableNamePattern, types);
        }
    }

    @Override
    public ColumnInfo[] getColumns(final String catalog, final String schemaPattern, final String tableNamePattern, final String columnNamePattern) throws Exception {
        // The column name pattern is forwarded to super but not stored as an attribute.
        try (final OperationScope acc = ThreadFactoryProvider.INSTANCE.createSession(MetadataProxyDataAccess2.METADATA_COLUMNS)) {
            acc.begin();
            acc.setAttribute("db.metadata.catalog", catalog);
            acc.setAttribute("db.metadata.schema", schemaPattern);
            acc.setAttribute("db.metadata.table", tableNamePattern);
            return super.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
        }
    }

    @Override
    public SpInfo[] getProcedures(final String catalog, final String schemaPattern, final String procedureNamePattern) throws Exception {
        // Only catalog and schema are attached here, while getProcedureParameters also records the
        // procedure pattern under "db.metadata.procedure".
        try (final OperationScope acc = ThreadFactoryProvider.INSTANCE.createSession(MetadataProxyDataAccess2.METADATA_PROCEDURES)) {
            acc.begin();
            acc.setAttribute("db.metadata.catalog", catalog);
            acc.setAttribute("db.metadata.schema", schemaPattern);
            return super.getProcedures(catalog, schemaPattern, procedureNamePattern);
        }
    }

    @Override
    public SpParameterInfo[] getProcedureParameters(final String catalog, final String schemaPattern, final String procedureNamePattern) throws Exception {
        try (final OperationScope acc = ThreadFactoryProvider.INSTANCE.createSession(MetadataProxyDataAccess2.METADATA_PROCEDURE_PARAMS)) {
            acc.begin();
            acc.setAttribute("db.metadata.catalog", catalog);
            acc.setAttribute("db.metadata.schema", schemaPattern);
            acc.setAttribute("db.metadata.procedure", procedureNamePattern);
            return super.getProcedureParameters(catalog, schemaPattern, procedureNamePattern);
        }
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(final String catalog, final String schema, final String table) throws Exception {
        // Key lookups take plain schema and table names rather than patterns, but record them
        // under the same attribute keys as the pattern lookups.
        try (final OperationScope acc = ThreadFactoryProvider.INSTANCE.createSession(MetadataProxyDataAccess2.METADATA_PRIMARY_KEYS)) {
            acc.begin();
            acc.setAttribute("db.metadata.catalog", catalog);
            acc.setAttribute("db.metadata.schema", schema);
            acc.setAttribute("db.metadata.table", table);
            return super.getPrimaryKeys(catalog, schema, table);
        }
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(final String catalog, final String schema, final String table, final int direction) throws Exception {
        // direction is forwarded to super but not recorded.
        try (final OperationScope acc = ThreadFactoryProvider.INSTANCE.createSession(MetadataProxyDataAccess2.METADATA_FOREIGN_KEYS)) {
            acc.begin();
            acc.setAttribute("db.metadata.catalog", catalog);
            acc.setAttribute("db.metadata.schema", schema);
            acc.setAttribute("db.metadata.table", table);
            return super.getForeignKeys(catalog, schema, table, direction);
        }
    }

    @Override
    public SpInfo[] getFunctions(final String catalog, final String schemaPattern, final String functionNamePattern) throws Exception {
        // Function lookups record the name pattern under "db.metadata.function", a key separate
        // from the one procedures use.
        try (final OperationScope acc = ThreadFactoryProvider.INSTANCE.createSession(MetadataProxyDataAccess2.METADATA_FUNCTIONS)) {
            acc.begin();
            acc.setAttribute("db.metadata.catalog", catalog);
            acc.setAttribute("db.metadata.schema", schemaPattern);
            acc.setAttribute("db.metadata.function", functionNamePattern);
            return super.getFunctions(catalog, schemaPattern, functionNamePattern);
        }
    }

    @Override
    public SpParameterInfo[] getFunctionParameters(final String catalog, final String schemaPattern, final String functionNamePattern) throws Exception {
        try (final OperationScope acc = ThreadFactoryProvider.INSTANCE.createSession(MetadataProxyDataAccess2.METADATA_FUNCTION_PARAMS)) {
            acc.begin();
            acc.setAttribute("db.metadata.catalog", catalog);
            acc.setAttribute("db.metadata.schema", schemaPattern);
            acc.setAttribute("db.metadata.function", functionNamePattern);
            return super.getFunctionParameters(catalog, schemaPattern, functionNamePattern);
        }
    }

    static {
        // Runs once when the class initialises, before any instance method can pass these names to
        // createSession. Each name is DriverInfo.PREFIX followed by a fixed suffix such as
        // ".metadata.tables", so none is null inside the overrides.
        MetadataProxyDataAccess2.METADATA_CATALOGS = DriverInfo.PREFIX + ".metadata.catalogs";
        MetadataProxyDataAccess2.METADATA_SCHEMAS = DriverInfo.PREFIX + ".metadata.schemas";
        MetadataProxyDataAccess2.METADATA_TABLES = DriverInfo.PREFIX + ".metadata.tables";
        MetadataProxyDataAccess2.METADATA_COLUMNS = DriverInfo.PREFIX + ".metadata.columns";
        MetadataProxyDataAccess2.METADATA_PROCEDURES = DriverInfo.PREFIX + ".metadata.procedures";
        MetadataProxyDataAccess2.METADATA_PROCEDURE_PARAMS = DriverInfo.PREFIX + ".metadata.procedureparams";
        MetadataProxyDataAccess2.METADATA_PRIMARY_KEYS = DriverInfo.PREFIX + ".metadata.primarykeys";
        MetadataProxyDataAccess2.METADATA_FOREIGN_KEYS = DriverInfo.PREFIX + ".metadata.foreignkeys";
        MetadataProxyDataAccess2.METADATA_FUNCTIONS = DriverInfo.PREFIX + ".metadata.functions";
        MetadataProxyDataAccess2.METADATA_FUNCTION_PARAMS = DriverInfo.PREFIX + ".metadata.functionparams";
    }
}
