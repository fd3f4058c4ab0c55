package cdata.sql;

/**
 * Logger interface.
 */
public interface ILogger {
	/**
	 * Identifies the maximum logging verbosity.
	 *
	 * @return verbosity The maximum logging-level.
	 */
	int getVerbosity();

	/**
	 * Identifies whether the given level is of interest to the specified module.
	 *
	 * @param level	The logging level to verify.
	 * @param module The target module to verify.
	 * @return enabled
	 */
	boolean isEnabled(int level,ILogModule module);

	/**
	 * Transmits the given formatted user-data along with its associated recording level
	 * and reporting-module.
	 *
	 * @param level  The logging level
	 * @param module The target module
	 * @param format Desired format
	 * @param params Arguments
	 */
	void log(int level,ILogModule module,String format,Object... params);

	/**
	 * Transmits the given data along with its associated recording level
	 * and reporting-module.
	 *
	 * @param level  The logging level
	 * @param module The target module
	 * @param data   The data
	 * @param offset The zero-based offset of relevant data
	 * @param sz     The number of bytes to output from data
	 */
	void log(int level,ILogModule module,byte[] data,int offset,int sz);

	/**
	 * Transmits the given stacktrace to the specified target-logging level.
	 *
	 * @param level The logging level
	 * @param module The target module
	 * @param error The error
	 */
	void log(int level,ILogModule module,Throwable error);
}
