package JalraTor;

import java.util.Vector;

/**
 * Keys and values sit in parallel vectors with index 0 most recently used, so both must always
 * change together. Lookups are linear in the entry count.
 */
public class LruCache<K, V>
{
    private int capacity;
    
    private Vector<K> keys;
    private Vector<V> values;

    /// <summary>
    /// Constructs an LruCache object with the default capacity of 20 entries.
    /// </summary>
    public LruCache()
        {
        // The default capacity is 20 entries.
        this(20);
        }

    /// <summary>
    /// Constructs an LruCache object with the given capacity.
    /// </summary>
    /// <param name="capacity">Provides the maximum number of entries in the cache.</param>
    public LruCache(int capacity)
        {
        this.capacity = capacity;

        keys = new Vector<K>(capacity);
        values = new Vector<V>(capacity);
        }

    /// <summary>
    /// Gets the maximum number of entries allowed in the cache.
    /// </summary>
    public int getCapacity()
        {
        return capacity;
        }

    /// <summary>
    /// Sets the maximum number of entries allowed in the cache.
    /// </summary>
    /// <param name="value">Provides the maximum number of entries to cache.</param>
    public void setCapacity(int value)
        {
        capacity = value;

        // Shrinking drops the least recently used entries at the tail; growing changes nothing
        // stored.
        if (keys.size() > value)
            {
            synchronized (keys)
                {
                keys.setSize(value);
				values.setSize(value);
                }
            }
        }

    /// <summary>
    /// Determines whether the cache contains an entry for the given value.
    /// </summary>
    /// <param name="key">Provides the entry key to test.</param>
    /// <returns>Returns true if the key exists in the cache; otherwise false.</returns>
    public boolean containsKey(K key)
        {
        synchronized (keys)
            {
            return keys.contains(key);
            }
        }

    /// <summary>
    /// Gets the cache stored at the position given by the provided key.
    /// </summary>
    /// <param name="key">Provides the key of the value to retrieve.</param>
    /// <returns>Returns the corresponding cache item for the given key.</returns>
    public V get(K key) throws ConnectorException
        {
        synchronized (keys)
            {
            int index = keys.indexOf(key);
            if (index < 0)
                throw new ConnectorException("LRUCache", "Invalid key.");

			V value = values.get(index);

            // A hit moves the entry to the front, so reads also change the eviction order.
            keys.remove(index);
			values.remove(index);

            keys.insertElementAt(key, 0);
            values.insertElementAt(value, 0);

            return value;
            }
        }

    /// <summary>
    /// Adds a value to the cache, removing old values if needed.
    /// </summary>
    /// <param name="key">Provides the key used for identification of the value.</param>
    /// <param name="value">Provides the value to cache.</param>
    public void put(K key, V value)
        {
        synchronized (keys)
            {
            int index = keys.indexOf(key);
            // Re-putting an existing key replaces its value and moves it to the front without
            // evicting anything.
            if (index >= 0)
                {
                keys.remove(index);
                values.remove(index);
                }
            else if (keys.size() == capacity)
                {
                // At capacity the tail entry, the least recently used, is evicted before the
                // insert.
                keys.remove(keys.size() - 1);
                values.remove(values.size() - 1);
                }

            keys.insertElementAt(key, 0);
			values.insertElementAt(value, 0);
            }
        }

	public boolean tryGet(K key, V[] value) throws ConnectorException
		{
		// The value is returned through value[0], so the array needs at least one slot.
		if (value == null || value.length < 1)
			throw new ConnectorException("LRUCache", "No space to return value.");

		if (!containsKey(key))
			return false;

		synchronized (keys)
			{
			// The key is checked again under the lock, since it may have been evicted after the
			// first check.
			if (!containsKey(key))
				return false;

			value[0] = get(key);
			return true;
			}
		}
}
