/*
 * Callback interface for table, column and connection events given as strings: opening a table or
 * connection, adding, inserting, updating and deleting values, rows and entries, setting options
 * and attributes, and committing. The interface fixes no call order; implementations decide what
 * each call records.
 */
package JalraTor;

public abstract interface AuditSink
{
  public abstract void addEntry(String table, String column, int type, String value);

  public abstract void insertValue(String table, String column, String value);

  public abstract void commit();

  public abstract void updateRow(String table, String column, int type, String value);

  public abstract void setOption(int option, String value);

  public abstract void setAttribute(String name, String value);

  public abstract void insertRow(String table, String key, String column, String value);

  public abstract void updateValue(String table, String column, String value);

  public abstract void deleteValue(String table, String column, String value);

  public abstract void openTable(String table);

  public abstract void updateEntry(String table, String key, String column, String value);

  public abstract void openConnection(int id, String server, int port, String user, String database, String schema, String options, int flags);
}
