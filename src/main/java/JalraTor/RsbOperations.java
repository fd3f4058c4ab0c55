package JalraTor;

/**
 * The operations known to a script engine: the class that runs an operation of a given name, and
 * the values the engine may look up by name.
 */
public interface RsbOperations
{
    /**
     * The class of the named operation, or null when none has that name.
     */
    Class findClass(String className) throws ConnectorException;

    /**
     * The named value, or null when this source has none.
     */
    Object resolveValue(String valueName) throws ConnectorException;
}
