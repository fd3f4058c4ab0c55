/*
 * Log sink that forwards each write, with its level and text, to the LogWriter2 callback; open and
 * close do nothing, and writes are dropped when the callback is null.
 */
package JalraTor;

import java.util.Vector;

class StdOutCallbackSession extends AbstractLogSink{
    private LogWriter2 callback;
	
	public StdOutCallbackSession(String resource, String driverName, Vector parameters, LogWriter2 callback) {
		super(resource, driverName, parameters);

		String name = "CData";
		if (driverName.substring("CUSTOM://".length()).length() > 0)
			name = driverName;

		this.callback = callback;
	}

	@Override
	protected void open() throws Exception {}

	@Override
	protected void close() throws Exception {}

	@Override
	protected void write(int level, String text, boolean defaultEnabled) throws Exception {
		if (callback != null)
			callback.writeLog(level, text);
	}
}
