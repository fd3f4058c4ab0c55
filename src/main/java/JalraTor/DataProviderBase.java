/*
 * Abstract base for a data provider that keeps a string-keyed property map and the provider's
 * names. It declares what a concrete provider must supply: connect, disconnect and reset; list
 * catalogs, schemas, tables, views, columns and procedures; and run parsed or textual queries and
 * updates. Some operations have fallbacks that subclasses may override: preparing statements
 * throws, function registration does nothing, formula functions are null and key lookups return
 * empty arrays. getAllTables is built on the abstract table and view lookups.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IFunction;
import cdata.sql.IResultSet;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.TableInfo;

import java.util.HashMap;

public abstract class DataProviderBase
{
    /**
     * Arbitrary settings keyed by name. setProperty replaces any earlier value for the same key,
     * and getProperty returns null for a key never set.
     */
    private final HashMap<String, Object> properties;

    public static final String APP_NAME_KEY = "AppName";
    public static final String PROVIDER_BASE_KEY = "ProviderBase";

    /**
     * Not final, unlike displayName, so a subclass may change it after construction.
     */
    protected String providerName;
    protected final String displayName;

    protected DataProviderBase(String providerName, String displayName)
    {
        this.properties = new HashMap<String, Object>();
        this.providerName = providerName;
        this.displayName = displayName;
    }

    public void setProperty(String key, Object value)
    {
        properties.put(key, value);
    }

    public Object getProperty(String key)
    {
        return properties.get(key);
    }

    public String getProviderName()
    {
        return providerName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public abstract void connect() throws Exception;

    public abstract void disconnect() throws Exception;

    public abstract void reset() throws Exception;

    public abstract CatalogInfo[] getCatalogs() throws Exception;

    public abstract SchemaInfo[] getSchemas(String catalog) throws Exception;

    public abstract SpInfo[] getProcedures(String catalog, String schema) throws Exception;

    public abstract TableInfo[] getTables(String catalog, String schema, String tablePattern) throws Exception;

    public abstract TableInfo[] getViews(String catalog, String schema, String viewPattern) throws Exception;

    public TableInfo[] getAllTables(String catalog, String schema, String tablePattern) throws Exception
    {
        // Tables are added before views, both looked up with the same pattern, so the array lists
        // all tables first.
        TableInfoList result = new TableInfoList();
        result.add(getTables(catalog, schema, tablePattern));
        result.add(getViews(catalog, schema, tablePattern));
        return result.toArray();
    }

    public abstract ColumnInfo[] getColumns(String catalog, String schema, String tableName) throws Exception;

    public abstract SpParameterInfo[] getProcedureParameters(String catalog, String schemaPattern, String procedurePattern) throws Exception;

    public abstract IResultSet executeQuery(SqlParser query, QueryParameterCollection parameters, int rowCount) throws Exception;

    public abstract int executeUpdate(SqlParser query, QueryParameterCollection parameters) throws Exception;

    public abstract IResultSet executeQueryText(String query, QueryParameterCollection parameters) throws Exception;

    public ParsedStatement prepareStatement(SqlParser query) throws Exception
    {
        // This is the default for providers without prepared statements. Callers get
        // MergeNotSupportedException unless a subclass overrides both prepareStatement and
        // executePrepared.
        throw new MergeNotSupportedException("The prepare is not supported yet.");
    }

    public IResultSet executePrepared(ParsedStatement p, QueryParameterCollection parameters) throws Exception
    {
        throw new MergeNotSupportedException("The prepare is not supported yet.");
    }

    public abstract SqlParser transformQuery(SqlParser query, QueryParameterCollection parameters) throws Exception;

    public abstract IBatchOperationMgr getBatchManager() throws Exception;

    public void registerFunction(IFunction func)
    {
    }

    public IFunction createFormulaFunction(SqlStatement stmt, SqlFormulaColumn func_col) throws Exception
    {
        // The default returns null, so callers must handle a missing function.
        return null;
    }

    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception
    {
        // Returns an empty array rather than null, so callers can iterate the result without a
        // check; the direction argument is ignored here.
        return new ForeignKeyInfo[]{};
    }

    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception
    {
        return new PrimaryKeyInfo[]{};
    }
}
