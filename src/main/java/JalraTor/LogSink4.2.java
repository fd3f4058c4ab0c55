package JalraTor;

/**
 * Logging sink. Level-specific calls and log with a numeric level are both available.
 */
public interface LogSink4
{
	public void info(final String message);
	public void debug(final String message);
	public void log(int level, String message);
	public void warning(final String message);
	public void error(final String message);
}
