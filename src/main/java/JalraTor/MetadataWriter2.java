/*
 * Declares a sink for catalog metadata about tables, columns, indexes, keys, foreign keys, views,
 * procedures, triggers and statements, along with status, error and flush calls. The format and
 * destination are left to implementations.
 */
package JalraTor;

public interface MetadataWriter2 {
  void writeColumnInfo(String table, String column, int type, String value);
  
  void writeTableInfo(String catalog, String schema, String table);
  
  void flush();
  
  void writeIndexInfo(String table, String index, int type, String value);
  
  void writeStatus(int code, String message);
  
  void writeKey(String table, String key);
  
  void writeProcedure(String catalog, String schema, String procedure, String value);
  
  void writeForeignKey(String table, String key, String reference);
  
  void writeView(String catalog, String schema, String view);
  
  void writeError(String message);
  
  void writeTrigger(String catalog, String schema, String trigger, String value);
  
  void writeStatement(int id, String name, int type, String catalog, String schema, String table, String text, int flags);
}
