/*
 * Clears cached metadata tables from the session cache connection, choosing the tables from the
 * "CacheType" and optional "Name" values of the operation context. execute stores the connection
 * and its logger in fields, then calls dropTable or deleteRows for the selected tables; those
 * helpers read the fields for logging, so they depend on execute setting them first. Each helper
 * first checks through tableExists that the table has columns and returns quietly if not. It then
 * builds a bracket-quoted statement, runs it, and logs success or failure. Failures are logged and
 * not thrown, so in the "ALL" case a failed drop does not stop the remaining drops.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;

final class CacheCleaner implements Transformer
{
  /**
   * Set at the start of each execute call and read by the helpers to tag log entries with the
   * connection id.
   */
  private ConnectionContext connection_;
  /**
   * May be null; every log call checks it first, so a missing logger only silences logging.
   */
  private ILogger logger_;
  
  public String getDescription()
  {
    return null;
  }
  
  public void execute(OperationContext session) throws ConnectorException
  {
    String cacheType = session.getStringValue("CacheType");
    connection_ = ((ConnectionContext)session.readValue("connection"));
    logger_ = connection_.getLogger();
    
    CacheConnection cacheDA = null;
    try
    {
      // A failure to obtain the cache connection is the only error execute rethrows; it is wrapped
      // in a ConnectorException with an empty code and the original message.
      cacheDA = connection_.getSessionCache(false);
    }
    catch (Exception e)
    {
      throw new ConnectorException("", StringUtils3.exceptionMessage(e), e);
    }
    
    // A null or empty CacheType counts the same as "ALL" and drops all four cache tables. A value
    // matching none of the branches does nothing.
    if ((StringUtils3.sameText("ALL", cacheType)) || 
      (StringUtils3.isNullOrEmpty(cacheType))) {
      dropTable(cacheDA, "sys_tables");
      dropTable(cacheDA, "sys_sps");
      dropTable(cacheDA, "sys_tablecolumns");
      dropTable(cacheDA, "sys_spparams");
    }
    else if (StringUtils3.sameText("TABLES", cacheType))
    {
      dropTable(cacheDA, "sys_tables");
    }
    else if (StringUtils3.sameText("PROCEDURES", cacheType))
    {
      dropTable(cacheDA, "sys_sps");
    }
    else if (StringUtils3.sameText("TABLECOLUMNS", cacheType))
    {
      // Without a Name the whole column cache table is dropped; with one, only that table's rows
      // are deleted and the cache table itself stays.
      String tableName = session.getStringValue("Name");
      if (StringUtils3.isNullOrEmpty(tableName))
        dropTable(cacheDA, "sys_tablecolumns");
      else
      {
        deleteRows(cacheDA, "sys_tablecolumns", "TableName", tableName);
      }
    }
    else if (StringUtils3.sameText("PROCEDUREPARAMETERS", cacheType))
    {
      String spName = session.getStringValue("Name");
      if (StringUtils3.isNullOrEmpty(spName))
        dropTable(cacheDA, "sys_spparams");
      else {
        deleteRows(cacheDA, "sys_spparams", "ProcedureName", spName);
      }
    }
  }
  

  /**
   * Any exception while reading the columns counts as "does not exist", as does a null or empty
   * column list, so callers skip the table instead of failing.
   */
  private boolean tableExists(IDataAccess access, String cacheTable)
  {
    try
    {
      ColumnInfo[] mis = access.getColumns(null, null, cacheTable, null);
      return (mis != null) && (mis.length > 0);
    } catch (Exception e) {}
    return false;
  }
  
  private void deleteRows(IDataAccess access, String cacheTable, String keyColumnName, String keyName)
  {
    if (!tableExists(access, cacheTable)) {
      return;
    }
    IResultSet rs = null;
    IDataStatement ds = null;
    StringBuilder sb = new StringBuilder();
    try
    {
      QueryParameterCollection params = new QueryParameterCollection();
      
      // Table and column names are written into the SQL text inside brackets, while the key value
      // is passed separately as parameter p1.
      sb.append("DELETE FROM ").append("[").append(cacheTable).append("]");
      // If either the column or the key is empty, no WHERE clause is added and the DELETE clears
      // every row. execute only calls this with a non-empty key.
      if ((!StringUtils3.isNullOrEmpty(keyColumnName)) && (!StringUtils3.isNullOrEmpty(keyName)))
      {
        sb.append(" WHERE ").append("[").append(keyColumnName).append("] = @p1");
        params.add(new QueryParameter("p1", 12, keyName));
      }
      
      SQLQuery ddl = new SQLQuery(SqlParser.Parse(sb.toString()), 1);
      ds = access.createStatement(ddl);
      // The result set is kept only so the finally block can close it.
      rs = access.executeQuery(ds, params, 0);
      if (logger_ != null) {
        logger_.log(3, LogCategory.CACHE.withConnId(connection_.getConnectionId()), "Cleared the cache table '{0}'.", cacheTable);
      }
    } catch (Exception ex) {
      if (logger_ != null) {
        logger_.log(1, LogCategory.CACHE.withConnId(connection_.getConnectionId()), "Unable to delete rows from the cache table '{0}'. Query:'{1}', Error: '{2}'", cacheTable, sb.toString(), StringUtils3.exceptionMessage(ex));
      }
    }
    finally
    {
      // Close errors are ignored so that a failure closing the result set does not prevent closing
      // the statement.
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception ex) {}
      }
      if (ds != null) {
        try {
          ds.close();
        }
        catch (Exception ex) {}
      }
    }
  }
  

  private void dropTable(IDataAccess access, String cacheTable)
  {
    if (!tableExists(access, cacheTable)) {
      return;
    }
    IResultSet rs = null;
    IDataStatement ds = null;
    StringBuilder sb = new StringBuilder();
    try
    {
      QueryParameterCollection params = new QueryParameterCollection();
      
      // IF EXISTS makes the statement itself harmless if the table vanishes between the
      // tableExists check and this drop.
      sb.append("DROP TABLE IF EXISTS ").append("[").append(cacheTable).append("]");
      SQLQuery ddl = new SQLQuery(SqlParser.Parse(sb.toString()), 1);
      ds = access.createStatement(ddl);
      rs = access.executeQuery(ds, params, 0);
      if (logger_ != null) {
        logger_.log(3, LogCategory.CACHE.withConnId(connection_.getConnectionId()), "Dropped the cache table '{0}'.", cacheTable);
      }
    } catch (Exception ex) {
      if (logger_ != null) {
        logger_.log(1, LogCategory.CACHE.withConnId(connection_.getConnectionId()), "Unable to drop the cache table '{0}'. Query:'{1}', Error: '{2}'", cacheTable, sb.toString(), StringUtils3.exceptionMessage(ex));
      }
    }
    finally
    {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception ex) {}
      }
      if (ds != null) {
        try {
          ds.close();
        }
        catch (Exception ex) {}
      }
    }
  }
}
