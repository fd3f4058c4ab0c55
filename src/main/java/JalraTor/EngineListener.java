package JalraTor;

import java.util.Vector;

/**
 * A named item source of a script run: RequestContext registers it under getName, and a script
 * that reads the item of that name gets the values of each of getNames.
 */
public interface EngineListener {
    String getName();

    String[] getNames();

    /**
     * The values of one name, or null when it has none.
     */
    Vector getValues(String name) throws ConnectorException;

    /**
     * Writes one name; the value written is returned, or null when the name cannot be written.
     */
    String setValue(String name, String value) throws ConnectorException;
}
