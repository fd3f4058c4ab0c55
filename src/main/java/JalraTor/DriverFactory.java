/*
 * Holds a replaceable process-wide DriverFactory: getInstance lazily creates a NoOpCallback when
 * none has been set, setInstance swaps it, and fail reports an error by throwing
 * DataFormatException. Both DriverLoader fields refer to one object.
 */
package JalraTor;

public abstract class DriverFactory {
    public static DriverFactory instance = null;
    public static DriverLoader sqlFormatter = new DriverLoader();
    public static DriverLoader rebuildSettings = sqlFormatter;

    public static DriverFactory getInstance() {
        if (instance == null) {
            instance = new NoOpCallback();
        }
        return instance;
    }

    public static void setInstance(DriverFactory factory) {
        instance = factory;
    }

    public void fail(String message) throws ConnectorException {
        throw new DataFormatException(message);
    }

    public abstract void reset();
}
