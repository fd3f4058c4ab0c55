package JalraTor;

/**
 * Builds the provider of INFORMATION_SCHEMA over the server's store of databases and principals;
 * the router asks it once, under the name "ProviderBase".
 */
final class ProviderConfig implements CatalogLookup {
	private final CompositeStore catalog;
	private final TraceLogger2 logger;

	public ProviderConfig(CompositeStore catalog, TraceLogger2 logger) {
		this.catalog = catalog;
		this.logger = logger;
	}

	@Override
	public DataProviderBase findTableInfo(String catalog, String schema, String name, String type) throws Exception {
		return new ProviderConnection(this.catalog, new CatalogList(), catalog, this.logger);
	}
}
