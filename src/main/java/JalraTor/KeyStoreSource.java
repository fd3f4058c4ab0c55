package JalraTor;

import java.util.Hashtable;

/**
 * A store whose entries another store can import: its aliases, and the entry under each.
 */
interface KeyStoreSource {
	public abstract Hashtable getAliases();
	public abstract KeyEntry getEntry(String alias);
}
