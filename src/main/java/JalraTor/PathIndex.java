package JalraTor;

import java.util.HashMap;

/**
 * Interns the paths that a streaming parser builds, so that a path met on every row is one String
 * and not a new copy each time. Paths are keyed by a hash that PathBuilder keeps up to date as it
 * grows; the XPathHashingAlgorithm setting picks the hash: 1 the polynomial hash of String, any
 * other value FNV-1a.
 */
class PathIndex {
    private static final int FNV_PRIME = 16777619;
    private static final int FNV_OFFSET = 0x811c9dc5;

    private final int algorithm;
    private final int seed;
    private final HashMap<Integer, String[]> paths = new HashMap<Integer, String[]>();

    public PathIndex(int algorithm, int seed) {
        this.algorithm = algorithm;
        this.seed = seed;
    }

    /**
     * The hash of the empty path.
     */
    public int initialHash() {
        return algorithm == 1 ? seed : FNV_OFFSET ^ seed;
    }

    /**
     * The hash of a path after one more character.
     */
    public int nextHash(int hash, char ch) {
        if (algorithm == 1) {
            return 31 * hash + ch;
        }
        return (hash ^ ch) * FNV_PRIME;
    }

    public int hash(CharSequence path) {
        int hash = initialHash();
        for (int i = 0; i < path.length(); i++) {
            hash = nextHash(hash, path.charAt(i));
        }
        return hash;
    }

    /**
     * The String of the path, the same instance for every call with equal text; hash must be the
     * path's hash.
     */
    public String intern(CharSequence path, int hash) {
        Integer key = Integer.valueOf(hash);
        String[] bucket = paths.get(key);
        if (bucket != null) {
            for (String known : bucket) {
                if (contentEquals(known, path)) {
                    return known;
                }
            }
        }
        String text = path.toString();
        if (bucket == null) {
            paths.put(key, new String[] { text });
        } else {
            String[] grown = new String[bucket.length + 1];
            System.arraycopy(bucket, 0, grown, 0, bucket.length);
            grown[bucket.length] = text;
            paths.put(key, grown);
        }
        return text;
    }

    private static boolean contentEquals(String known, CharSequence path) {
        if (known.length() != path.length()) {
            return false;
        }
        for (int i = 0; i < known.length(); i++) {
            if (known.charAt(i) != path.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
