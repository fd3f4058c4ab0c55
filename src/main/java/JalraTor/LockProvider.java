package JalraTor;

/**
 * The same two lock objects are returned whatever the table, key or lock type, so all writers
 * serialize on one monitor and all readers on another.
 */
class LockProvider extends CacheHandle {
	private Object readLock = new Object();
	private Object writeLock = new Object();

	public LockProvider() {
	}

	public Object getWriteLock(String schemaInfo, String table, String key,
			String lockType) {
		return writeLock;
	}

	public Object getReadLock(String schemaInfo, String table, String key,
			String lockType) {
		return readLock;
	}
}
