/*
 * Bundles eight values given to the constructor: data access, SQL parser, parameters, query text,
 * properties, catalog, timestamp and user. Each is exposed through a getter, and no member changes
 * them after construction.
 */
package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlParser;

import java.util.Hashtable;

public class QueryContext2 {
  private IDataAccess dataAccess;
  private SqlParser sqlParser;
  private QueryParameterCollection parameters;
  private Hashtable properties;
  private String query;
  private String catalog;
  private long timestamp;
  private String user;

  public QueryContext2(IDataAccess dataAccess, SqlParser sqlParser, 
      QueryParameterCollection parameters, String query,
      Hashtable properties, String catalog, long timestamp, String user) {

    this.dataAccess = dataAccess;
    this.sqlParser = sqlParser;
    this.parameters = parameters;
    this.query = query;
    this.properties = properties;
    this.catalog = catalog;
    this.timestamp = timestamp;
    this.user = user;
  }

  public IDataAccess getDataAccess() {
    return this.dataAccess;
  }

  public SqlParser getSqlParser() {
    return this.sqlParser;
  }

  public QueryParameterCollection getParameters() {
    return this.parameters;
  }

  public String getQuery() {
    return this.query;
  }

  /**
   * Returns the stored Hashtable itself, so entries one holder changes are seen by every other
   * holder of this context.
   */
  public Hashtable getProperties() {
    return this.properties;
  }

  public String getCatalog() {
    return this.catalog;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public String getUser() {
    return this.user;
  }
}
