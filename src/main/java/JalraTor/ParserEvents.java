package JalraTor;

/**
 * The events a ProtocolCore fires while it parses and writes, which SettingsFacade relays to its
 * own listener.
 */
public interface ParserEvents
{
   void onResponse(String catalogName, String schemaName, int scale, String precision);

   void onRemove(String catalogName, String schemaName, String tableName);

   void onFlush();

   void onTransfer(String catalogName, String schemaName, int scale, String precision);

   void onCode(int resultNumber, String responseCode);

   void onPair(String name, String text);

   void onWarning(String catalogName, String schemaName, String tableName, String sqlKeyword);

   void onUpdate(String catalogName, String schemaName, String tableName);

   void onCommand(String queryText, String schemaName, String commandData);

   void onMessage(String message);

   void onAccess(String catalogName, String schemaName, String tableName, String roleName);

   void onDetails(int result, String resultText, int count, String catalogName, String schemaName, String tableName, String columnName, int targetType);
}
