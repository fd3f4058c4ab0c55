/*
 * Hands out one in-memory string map per file name through getInstance and keeps values only in
 * that map; no file is read or written here.
 */
package JalraTor;

import java.util.HashMap;

class SettingsCache implements KeyValueStore2  {
	private static final Object lock = new Object();
	private static final HashMap<String, SettingsCache> instances = new HashMap<String, SettingsCache>();

	private HashMap<String, String> values;

	public static SettingsCache getInstance(String fileName) {
		// The static lock makes lookup and creation one step, so two callers asking for the same
		// file name get the same instance; instances are never removed.
		synchronized (lock) {
			if (instances.containsKey(fileName)) {
				return instances.get(fileName);
			}
			
			SettingsCache cache = new SettingsCache();
			instances.put(fileName, cache);
			return cache;
		}
	}

	/**
	 * A cache made here directly is not registered under any file name.
	 */
	public SettingsCache() {
		this.values = new HashMap<String, String>();
	}

	@Override
	public boolean containsKey(String name) throws Exception {
		// Answers true for any name, whether present or not.
		return true;
	}

	@Override
	public String getValue(String key) throws Exception {
		if (values.containsKey(key)) {
			return values.get(key);
		}
		return null;
	}

	@Override
	public void setInt(String key, int value) throws Exception {
	}

	@Override
	public void setValue(String key, String value) throws Exception {
		values.put(key, value);
	}

	@Override
	public void removeKey(String key) throws Exception {
	}
}
