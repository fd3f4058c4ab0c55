/*
 * Stores byte arrays under string keys in a Hashtable; getBytes returns null for any key never
 * stored.
 */
package JalraTor;

import java.util.Hashtable;

class ByteArrayCache {
    private Hashtable entries;


    public ByteArrayCache() {
        entries = new Hashtable();
    }


    public void putBytes(String key, byte[] data) {
        entries.put(key, data);
    }


    public byte[] getBytes(String key) {
        if (entries.containsKey(key))
            return (byte[]) entries.get(key);
        else
            return null;
    }
}
