package JalraTor;

/**
 * The per-cache objects that metadata storage hands out for an object type, catalog, schema and
 * name: getEntry gives the object that guards writing it, getEntries the one that guards reading.
 */
abstract class CacheHandle {
	public abstract Object getEntry(String objectType, String catalog, String schema, String name) throws Exception;

	public abstract Object getEntries(String objectType, String catalog, String schema, String name) throws Exception;
}
