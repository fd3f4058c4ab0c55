/*
 * Hands out one fixed monitor for every getEntry call and another for every getEntries call,
 * whatever arguments are passed.
 */
package JalraTor;

class LockProvider extends CacheHandle {
	private Object readLock = new Object();
	private Object writeLock = new Object();

	public LockProvider() {
	}

	@Override
	public Object getEntry(String schemaInfo, String table, String key,
			String lockType) {
		return writeLock;
	}

	@Override
	public Object getEntries(String schemaInfo, String table, String key,
			String lockType) {
		return readLock;
	}
}
