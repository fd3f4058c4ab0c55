/*
 * Receives an entity name together with its parameter values to log.
 */
package JalraTor;

public interface LogHandler {
    void log(String entityName, Object[] params);
}
