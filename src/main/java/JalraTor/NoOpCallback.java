/*
 * Provides a DriverFactory whose invoke and reset calls do nothing.
 */
package JalraTor;

public class NoOpCallback extends DriverFactory {
    public void invoke(String method) throws ConnectorException {}
    @Override
    public void reset(){}
}
