package JalraTor;

/**
 * A provider that serves other databases' providers under their names, so that a query of one
 * database can reach the others (INFORMATION_SCHEMA lists every mounted database this way).
 */
public interface ItemHandler {
	void registerProvider(String name, DataProviderBase connection);

	void unregisterProvider(String name);
}
