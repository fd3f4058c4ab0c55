package JalraTor;

/**
 * Callbacks for the parse events that JsonWriter hands on from its JsonParser.
 */
public interface JsonWriterListener {
   void onError(int code, String message);

   void onStartElement(String name);

   void onEndElement(String name);

   void onCharacters(String text);

   void onInfo(String message);

   void onDebug(String message);

   void onStartDocument();

   void onEndDocument();
}
