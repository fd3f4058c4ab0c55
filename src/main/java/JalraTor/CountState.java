package JalraTor;

import java.util.Hashtable;

/**
 * The array counts that a JSON flattening handler has gathered, handed to another handler so it
 * can go on counting: the count per slot, and in document mode the path key of each slot.
 */
public class CountState {
    final int[] counts;
    final String[] countKeys;
    final Hashtable<String, Integer> countKeyIndex;

    public CountState(int[] counts, String[] countKeys, Hashtable<String, Integer> countKeyIndex) {
        this.counts = counts;
        this.countKeys = countKeys;
        this.countKeyIndex = countKeyIndex;
    }
}
