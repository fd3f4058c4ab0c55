/*
 * Implements IDataAccess with no backing store behind it. Every catalog, schema, table, column,
 * key, index, procedure and function lookup returns an empty array. Statement creation,
 * preparation, execution and getNext return null, the two getters report isolation level 0 and
 * auto-commit off, and every remaining method has an empty body.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

class NullDataAccess implements IDataAccess {
  /**
   * A constant 0 whatever setIsolationLevel was given, since that method discards its argument.
   */
  public int getIsolationLevel() throws Exception {
    return 0;
  }

  public boolean getAutoCommit() throws Exception {
    return false;
  }

  /**
   * Each metadata lookup builds a new zero-length array instead of returning null, so callers can
   * loop over the result without a null check.
   */
  public CatalogInfo[] getCatalogs() throws Exception {
    return new CatalogInfo[0];
  }

  public SchemaInfo[] getSchemas(String catalog) throws Exception {
    return new SchemaInfo[0];
  }

  public TableInfo[] getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws Exception {
    return new TableInfo[0];
  }

  public ColumnInfo[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws Exception {
    return new ColumnInfo[0];
  }

  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
    return new PrimaryKeyInfo[0];
  }

  public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int ftable) throws Exception {
    return new ForeignKeyInfo[0];
  }

  public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
    return new IndexInfo[0];
  }

  public SpInfo[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
    return new SpInfo[0];
  }

  public SpParameterInfo[] getProcedureParameters(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
    return new SpParameterInfo[0];
  }

  public SpInfo[] getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws Exception {
    return new SpInfo[0];
  }

  public SpParameterInfo[] getFunctionParameters(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
    return new SpParameterInfo[0];
  }

  /**
   * Returns null, and prepareQuery and executeQuery also return null for any statement, so a query
   * run through this object yields no result set rather than an exception.
   */
  public IDataStatement createStatement(SQLQuery query) throws Exception {
    return null;
  }

  public PreparedResult prepareQuery(IDataStatement stmt) throws Exception {
    return null;
  }

  public IResultSet executeQuery(IDataStatement stmt, QueryParameterCollection parameters, int bufferSize) throws Exception {
    return null;
  }

  public void testConnection() throws Exception {
  }

  public void connect() throws Exception {
  }

  public void disconnect() throws Exception {
  }

  public void reset() throws Exception {
  }

  /**
   * The flag is not recorded, so getAutoCommit still reports false after this is called with true.
   */
  public void setAutoCommit(boolean autocommit) throws Exception {
  }

  public void beginTransaction() throws Exception {
  }

  public void commitTransaction() throws Exception {
  }

  public void rollbackTransaction() throws Exception {
  }

  public void setIsolationLevel(int level) throws Exception {
  }

  /**
   * Null: there is no further IDataAccess after this one.
   */
  public IDataAccess getNext() throws Exception {
    return null;
  }

  public void cancelQuery(IDataStatement stmt) throws Exception {
  }
}
