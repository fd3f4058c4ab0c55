/*
 * Returns one shared String for each distinct character run read from a StringBuilder, so repeated
 * text maps to the same object. intern hashes the range and searches a chained bucket table,
 * copying the range with substring only on a miss; the table doubles when full.
 */
package JalraTor;

class StringInterner {
    private Entry[] buckets;
    /**
     * Bucket count minus one, kept at 2^n - 1 so hash & mask picks a bucket.
     */
    private int mask = 31;
    private int size;
    /**
     * Time-based seed, so bucket placement varies between instances.
     */
    private int hashSeed;

    public StringInterner() {
        buckets = new Entry[mask + 1];
        hashSeed = (int) MapUtil.now();
    }

    public String intern(StringBuilder text, int start, int end) 
    {
        int length = end - start;
        // Empty or reversed ranges return "" and are never stored.
        if (length <= 0) return "";

        int hash = hashSeed + length;
        
        hash = hash + ((hash << 7) ^ text.charAt(start));
        for (int i = start + 1; i < end; ++i)
            hash = hash + ((hash << 7) ^ text.charAt(i));

        hash -= hash >> 17;
        hash -= hash >> 11;
        hash = hash - (hash >> 5);

        var current = buckets[hash & mask];
        while (current != null) {
            // The stored hash is compared first, so the char check runs only on a hash match.
            if (current.hash == hash && matchesAt(current.value, text, start, end))
                return current.value;
            current = current.next;
        }
        return addEntry(text.substring(start, end), hash);
    }

    private String addEntry(String text, int hash) 
    {
        int index = hash & mask;
        buckets[index] = new Entry(text, hash, buckets[index]);

        // Grow once the table holds as many entries as it has buckets.
        if (size++ == mask) 
            resize();

        return text;
    }

    private void resize() 
    {
        // Doubles the table, mask 31 to 63, relinking entries; hash 100 moves from bucket 4 to
        // bucket 36.
        int newMask = (mask << 1) + 1;
        var newBuckets = new Entry[newMask + 1];

        var oldBuckets = buckets;
        for (int i = 0; i < oldBuckets.length; ++i) {
            var entry = oldBuckets[i];
            while (entry != null) {
                var next = entry.next;

                int index = entry.hash & newMask;
                entry.next = newBuckets[index];
                newBuckets[index] = entry;

                entry = next;
            }
        }

        buckets = newBuckets;
        mask = newMask;
    }

    class Entry {
        public Entry(String text, int hash, Entry next) {
            this.value = text;
            this.hash = hash;
            this.next = next;
        }

        public String value;
        public int hash;
        public Entry next;
    }

    public static boolean matchesAt(String s, StringBuilder b, int start, int end) {
        int length = end - start;
        if (length != s.length()) return false;

        for (int i = 0; i < length; ++i) {
            if (s.charAt(i) != b.charAt(start + i)) return false;
        }
        return true;
    }

}
