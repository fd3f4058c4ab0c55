/*
 * Loads and stores arrays of hashtables under a name string.
 */
package JalraTor;

import java.util.Hashtable;

@SuppressWarnings("rawtypes")
interface HashtableStore
{
	Hashtable[] load(String name);
	
	void store(String name, Hashtable[] hashes);
}
