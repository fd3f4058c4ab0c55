package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IndexInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

/**
 * Metadata lookups, each paired with a setter that stores a result under the same arguments.
 */
public interface MetaDataSource
{
    public CatalogInfo[] getCatalogs() throws Exception;
    public SchemaInfo[] getSchemas(String catalogName) throws Exception;
    /**
     * types narrows the tables by their type names.
     */
    public TableInfo[] getTables(String catalogName, String schemaName, String tableName, String[] types) throws Exception;
    public SpInfo[] getProcedures(String catalogName, String schemaName, String procedureName) throws Exception;
    public SpInfo[] getFunctions(String catalogName, String schemaName, String functionName) throws Exception;
    public ColumnInfo[] getColumns(String catalogName, String schemaName, String tableName) throws Exception;
    public SpParameterInfo[] getProcedureParameters(String catalogName, String schemaName, String procedureName) throws Exception;
    public SpParameterInfo[] getFunctionParameters(String catalogName, String schemaName, String functionName) throws Exception;
    public IndexInfo[] getIndexes(String catalogName, String schemaName, String tableName) throws Exception;
    public PrimaryKeyInfo[] getPrimaryKeys(String catalogName, String schemaName, String tableName) throws Exception;
    /**
     * referenceType selects which kind of foreign-key relation is returned.
     */
    public ForeignKeyInfo[] getForeignKeys(String catalogName, String schemaName, String tableName,int referenceType) throws Exception;

    /**
     * Each setter takes the same key arguments as the matching getter, followed by the array to
     * store.
     */
    void setCatalogs(CatalogInfo[] catalogs) throws Exception;

    void setSchemas(String catalogName, SchemaInfo[] schemas) throws Exception;

    void setTables(String catalogName, String schemaName, String tableName, String[] types, TableInfo[] tables) throws Exception;

    void setProcedures(String catalogName, String schemaName, String procedureName, SpInfo[] procedures) throws Exception;

    void setFunctions(String catalogName, String schemaName, String functionName, SpInfo[] functions) throws Exception;

    void setColumns(String catalogName, String schemaName, String tableName, ColumnInfo[] columns) throws Exception;

    void setProcedureParameters(String catalogName, String schemaName, String procedureName, SpParameterInfo[] parameters) throws Exception;

    void setFunctionParameters(String catalogName, String schemaName, String functionName, SpParameterInfo[] parameters) throws Exception;

    void setIndexes(String catalogName, String schemaName, String tableName, IndexInfo[] indexes) throws Exception;

    void setPrimaryKeys(String catalogName, String schemaName, String tableName, PrimaryKeyInfo[] primaryKeys) throws Exception;

    /**
     * The referenceType value must match the one later passed to getForeignKeys for the stored
     * entry to correspond.
     */
    void setForeignKeys(String catalogName, String schemaName, String tableName, int referenceType, ForeignKeyInfo[] foreignKeys) throws Exception;
}
