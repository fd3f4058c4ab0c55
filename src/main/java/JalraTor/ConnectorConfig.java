package JalraTor;

/**
 * The connector that ConnectorRegistry finds for a product name, with the table of connection
 * properties that the product accepts.
 */
public class ConnectorConfig {
	private final ConfigSource source;

	ConnectorConfig(ConfigSource source) {
		this.source = source;
	}

	public String[] getProperties() {
		return source.getProperties();
	}
}
