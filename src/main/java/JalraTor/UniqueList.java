package JalraTor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// Generic container that ensures each item is added at most once, keyed by a case-insensitive string
public class UniqueList < T >
{
	// Placeholder value stored for every key
	private static final Object MARKER = new Object();

	// Hold keys in a case insensitive TreeMap
	private Map<String, Object> keys = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

	// The List of Items
	private List<T> items = new ArrayList<T>();

	/**
	 * The first item wins: a later add whose key differs only in letter case is silently dropped,
	 * and its item never reaches the list.
	 */
	public void add(String key, T item) {
		if(!keys.containsKey(key)){
			keys.put(key, MARKER);
			items.add(item);
		}
	}

	/**
	 * Returns the live backing list, so callers that modify it bypass the key check.
	 */
	public List<T> getItems() {
		return items;
	}
}
