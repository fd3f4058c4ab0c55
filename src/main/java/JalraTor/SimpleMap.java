/*
 * A minimal key-value map contract covering put, get, clear and collection views of the keys and
 * values.
 */
package JalraTor;

import java.util.Collection;

interface SimpleMap<K, V> {
    public V put(K key, V value);
    public V get(Object key);
    public Collection<V> values();
    public Collection<K> keySet();
    public void clear();
}
