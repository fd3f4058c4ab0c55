package JalraTor;

/**
 * Receives the notifications that an XmlDocument raises while it reads its input.
 */
interface XmlDocumentHandler
{
   void onMessage(String message);

   void onWarning(String warning);

   void onTableUpdate(String catalog, String schema, String table, boolean scroll);

   void onError(String err);

   void onRowValue(int column, String value);

   void onBatch(String path, String[] fields);

   void onSqlStart(String id);

   void onSqlEnd(String id);

   void onFinish(String result);

   void onAttribute(String name, String value);

   void onEvent(String data, String atts, String id, boolean mode);

   void onDetail(String data, String id);
}
