package JalraTor;

import java.util.Vector;

/**
 * One destination of log lines (standard output, java.util.logging, a callback). LogSink7 opens
 * it, hands it each formatted line and closes it; lines are written under the shared lock.
 */
abstract class AbstractLogSink {

	protected final Object lock = new Object();
	private final String name;

	protected AbstractLogSink(String name, String target, Vector args) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	protected abstract void write(int level, String line, boolean isRaw) throws Exception;

	protected abstract void open() throws Exception;

	protected abstract void close() throws Exception;
}
