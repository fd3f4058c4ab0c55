package JalraTor;

/**
 * Receives the notifications that an XmlDocument raises while it reads its input.
 */
interface XmlDocumentHandler
{
   void onText(String message);

   void onIgnorableWhitespace(String warning);

   void onEndElement(String catalog, String schema, String table, boolean scroll);

   void onProcessingInstruction(String err);

   void onParseError(int column, String value);

   void onAttributes(String path, String[] fields);

   void onComment(String id);

   void onCdata(String id);

   void onEntity(String result);

   void onNotation(String name, String value);

   void onStartElement(String data, String atts, String id, boolean mode);

   void onDocType(String data, String id);
}
