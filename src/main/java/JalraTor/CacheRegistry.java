package JalraTor;

import java.util.Hashtable;

/**
 * Hands out one lock handle per cache key, shared by every storage that uses the key, and drops
 * it when the last of them releases it.
 */
class CacheRegistry {
    private final Hashtable<String, CacheHandle> handles = new Hashtable<String, CacheHandle>();
    private final Hashtable<String, Integer> users = new Hashtable<String, Integer>();

    public synchronized CacheHandle getHandle(String key) {
        CacheHandle handle = handles.get(key);
        if (handle == null) {
            handle = new LockProvider();
            handles.put(key, handle);
            users.put(key, Integer.valueOf(0));
        }
        users.put(key, Integer.valueOf(users.get(key).intValue() + 1));
        return handle;
    }

    public synchronized void release(String key) {
        Integer count = users.get(key);
        if (count == null) {
            return;
        }
        if (count.intValue() <= 1) {
            users.remove(key);
            handles.remove(key);
        } else {
            users.put(key, Integer.valueOf(count.intValue() - 1));
        }
    }
}
