/*
 * Logging callback with one method per kind of entry: severity levels from trace to fatal,
 * numbered levels, value lists, name and value pairs, and connection or detail entries made of
 * three strings and a flag.
 */
package JalraTor;

public interface EventListener2 {
   void logInfo(String message);

   void logWarning(String message);

   void logConnection(String first, String second, String third, boolean flag);

   void logError(String message);

   void logLevel(int level, String message);

   void logList(String message, String[] values);

   void logDebug(String message);

   void logTrace(String message);

   void logFatal(String message);

   void logPair(String first, String second);

   void logDetail(String first, String second, String third, boolean flag);

   void logNamedValue(String name, String value);

   void logMessage(String message);
}
