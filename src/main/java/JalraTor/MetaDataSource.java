/*
 * Declares a metadata store with eleven lookups for catalogs, schemas, tables, procedures,
 * functions, columns, their parameters, indexes, primary keys and foreign keys. Each getX has a
 * setX that takes the same argument types in the same order, followed by an array of the type the
 * getX returns. Every method may throw Exception.
 */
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

public interface MetaDataSource {
  public CatalogInfo[] getCatalogs() throws Exception;

  public SchemaInfo[] getSchemas(String catalogNamePattern) throws Exception;

  public TableInfo[] getTables(
                               String catalog,
                               String schemaPattern,
                               String tableNamePattern,
                               String selectedTypes[]) throws Exception;

  public SpInfo[] getProcedures(String catalog, String schemaPattern,
                                      String procedureNamePattern) throws
      Exception;

  public SpInfo[] getFunctions(String catalogPattern, String schemaPattern,
                                      String functionPattern) throws Exception;

  public ColumnInfo[] getColumns(
      String catalog,
      String schemaPattern,
      String tableNamePattern) throws Exception;

  public SpParameterInfo[] getProcedureParameters(String catalog, String schemaPattern,
      String procedureNamePattern) throws Exception;

  public SpParameterInfo[] getFunctionParameters(final String catalog, String schemaPattern,
      String functionNamePattern) throws Exception;

  public IndexInfo[] getIndexes(
      String catalog,
      String schemaPattern,
      String tableNamePattern) throws Exception;

  /**
   * Going by their names, the primary-key arguments are plain catalog, schema and table names,
   * whereas the other lookups take schema and name patterns.
   */
  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema,
                                      String table) throws
      Exception;

  /**
   * The int key is an extra selector passed along with the name filters, and setForeignKeys
   * repeats it in the same position before the result array.
   */
  public ForeignKeyInfo[] getForeignKeys(
      String catalog,
      String schemaPattern,
      String tableNamePattern, int key) throws Exception;

  /**
   * Catalogs take no filter, so setCatalogs receives only the result array.
   */
  public void setCatalogs(CatalogInfo args0[]) throws Exception;

  public void setSchemas(String catalog, SchemaInfo args[]) throws
      Exception;

  /**
   * The arguments match getTables by position: the first three stand where that method takes
   * catalog, schema pattern and table pattern, and they are followed by the type filter and then
   * the result array.
   */
  public void setTables(String callPattern, String obj, String table,
      String selectedTypes[], TableInfo result[]) throws Exception;

  // setXXX methods
  public void setProcedures(String catalog, String schemaPattern,
                                   String procedureNamePattern, SpInfo results[]) throws
      Exception;

  public void setFunctions(String catalogPattern, String schemaPattern,
                                  String functionPattern, SpInfo results[]) throws Exception;

  public void setColumns(String catalog,
                         String schemaPattern, String tableNamePattern,
                         ColumnInfo result[]) throws Exception;

  public void setProcedureParameters(String catalog, String schemaPattern,
      String procedureNamePattern, SpParameterInfo result[]) throws Exception;

  public void setFunctionParameters(final String catalog, String schemaPattern,
      String functionNamePattern, SpParameterInfo result[]) throws Exception;

  public void setIndexes(String catalog,
                         String schemaPattern, String tableNamePattern,
                         IndexInfo result[]) throws Exception;

  public void setPrimaryKeys(String catalog,
                             String schema, String table,
                             PrimaryKeyInfo result[]) throws Exception;

  public void setForeignKeys(
      String catalog,
      String schemaPattern,
      String tableNamePattern,
      int key,
      ForeignKeyInfo result[]) throws Exception;

}
