package cdata.sql;

/**
 * Internal interface for provider options extension.
 */
public interface IProviderOptionsExtension {
	/**
	 * Performs optional initialization.
	 */
	void initialize();

	/**
	 * Gets associated data-connection.
	 */
	IDataConnection getDataConnection();

	/**
	 * Gets the option configuration.
	 *
	 * @param dbOption the option to look up
	 * @return Object
	 */
	Object getConfig(DbOptions dbOption);
}
