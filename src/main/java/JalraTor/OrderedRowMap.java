package JalraTor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Rows kept in the order of their sort keys, which are values compared under the execution
 * context. Rows whose keys compare equal all stay, in the order they were put.
 */
class OrderedRowMap<K, V> implements SimpleMap<K, V> {
    private final TreeMap<K, List<V>> rows;

    public OrderedRowMap(final ExecutionContext context) {
        this.rows = new TreeMap<K, List<V>>((a, b) -> ((Value) a).compareTo((Value) b, context));
    }

    /**
     * Nothing is replaced, so the result is always null.
     */
    @Override
    public V put(K key, V value) {
        List<V> list = rows.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            rows.put(key, list);
        }
        list.add(value);
        return null;
    }

    /**
     * The first row put under the key.
     */
    @Override
    public V get(Object key) {
        List<V> list = rows.get(key);
        return list == null ? null : list.get(0);
    }

    @Override
    public Collection<V> values() {
        List<V> result = new ArrayList<V>();
        for (Map.Entry<K, List<V>> entry : rows.entrySet()) {
            result.addAll(entry.getValue());
        }
        return result;
    }

    @Override
    public Set<K> keySet() {
        return rows.keySet();
    }

    @Override
    public void clear() {
        rows.clear();
    }
}
