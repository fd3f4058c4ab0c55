/*
 * Declares the callbacks through which log output reaches a listener. There is one method per
 * message kind, each taking its own mix of name, value and description strings, plus a full record
 * form with source, level, details and stack trace, a bare message form and flush.
 */
package JalraTor;

public interface LogListener3
{
    void logTrace(String action, String name, String value, String oldValue);
    void logPair(String name, String description);
    void logCode(int hashCode, String stackTrace);
    void logStatus(String value, String name, String description);
    void logInfo(String value, String name, String description);
    void logWarning(String value, String name, String description);
    void logError(String value, String name, int hashCode, String description);
    void logEntry(String value, String name, int level, String classContext);
    void logDetail(String value, String name, String id, String descr);
    
    void logRecord(int hashCode, String sourceClass, int level, String sourceMethod, String message, String details, String stackTrace, int size);
    void logMessage(String message);

    void flush();
}
