package JalraTor;

import java.util.ArrayList;
import java.util.List;

/**
 * The path of the node a streaming parser is at, such as /json/orders/items or /root/el[2]@id,
 * built one segment at a time: push adds "/name", pushIndex "[n]", pushAttribute "@name", and
 * pop takes the last segment off again. With key escaping on, a '/', '\' or '[' inside a name is
 * written with a '\' before it, as JsonBase.toJsonPath writes it.
 */
class PathBuilder {
    private static final char ESCAPE = '\\';

    private final PathIndex index;
    private final StringBuilder buffer = new StringBuilder(128);
    // Start offset and hash before each segment, so pop restores both.
    private int[] marks = new int[16];
    private int[] hashes = new int[16];
    private int depth = 0;
    private int hash;
    private boolean escapeKeys = false;

    public PathBuilder(PathIndex index) {
        this.index = index;
        this.hash = index.initialHash();
    }

    /**
     * The builder's own buffer: it always holds the current path.
     */
    public StringBuilder getBuffer() {
        return buffer;
    }

    public void setReuseKeys(boolean escapeKeys) {
        this.escapeKeys = escapeKeys;
    }

    public void push(String name) {
        mark();
        append('/');
        if (escapeKeys) {
            for (int i = 0; i < name.length(); i++) {
                char ch = name.charAt(i);
                if (ch == ESCAPE || ch == '/' || ch == '[') {
                    append(ESCAPE);
                }
                append(ch);
            }
        } else {
            append(name);
        }
    }

    public void pushIndex(int position) {
        mark();
        append('[');
        append(Integer.toString(position));
        append(']');
    }

    public void pushAttribute(String name) {
        mark();
        append('@');
        append(name);
    }

    /**
     * Adds a segment with no text, such as for an array element that has no key, so that the
     * next pop still matches this level.
     */
    public void pushEmpty() {
        mark();
    }

    /**
     * Adds text that is already in path form, such as "[2]/item", as one segment.
     */
    public void appendRaw(String text) {
        mark();
        append(text);
    }

    /**
     * Takes off the last segment; with none left, nothing happens.
     */
    public void pop() {
        if (depth == 0) {
            return;
        }
        depth--;
        buffer.setLength(marks[depth]);
        hash = hashes[depth];
    }

    public void clear() {
        buffer.setLength(0);
        depth = 0;
        hash = index.initialHash();
    }

    /**
     * Replaces the path with another one, whose segments pop then takes off one by one.
     */
    public void setPath(String path) {
        clear();
        int start = 0;
        for (int i = 1; i <= path.length(); i++) {
            if (i == path.length() || (path.charAt(i) == '/' && !isEscaped(path, i))) {
                appendRaw(path.substring(start, i));
                start = i;
            }
        }
    }

    public int length() {
        return buffer.length();
    }

    /**
     * Whether the path holds an array index, such as /json/items[2]/id.
     */
    public boolean hasIndex() {
        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == ESCAPE) {
                i++;
            } else if (buffer.charAt(i) == '[') {
                return true;
            }
        }
        return false;
    }

    public boolean equalsPath(String path) {
        if (path == null || path.length() != buffer.length()) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) != buffer.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return index.intern(buffer, hash);
    }

    public static boolean pathsEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Whether the path is one of the paths, or matches one of them that holds the wildcard.
     */
    public static boolean containsPath(List<String> paths, String path) {
        for (String candidate : paths) {
            if (pathsEqual(candidate, path)
                    || (candidate.indexOf(JsonBase.WILDCARD) >= 0 && matchesWildcard(path, candidate, false))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the path ends in a named segment, so that "path/%" names its members; an empty path,
     * or one that ends in the wildcard, does not.
     */
    public static boolean checkPath(String path, boolean escapedKeys) {
        if (StringUtils3.isNullOrEmpty(path)) {
            return false;
        }
        List<String> segments = split(path, escapedKeys);
        return segments.size() > 0 && !segments.get(segments.size() - 1).equals(JsonBase.WILDCARD);
    }

    /**
     * Matches segment by segment: the path needs as many segments as the pattern, and in each
     * pattern segment the wildcard stands for any run of characters within that segment only.
     */
    public static boolean matchesWildcard(String path, String pattern, boolean escapedKeys) {
        if (path == null || pattern == null) {
            return false;
        }
        List<String> pathSegments = split(path, escapedKeys);
        List<String> patternSegments = split(pattern, escapedKeys);
        if (pathSegments.size() != patternSegments.size()) {
            return false;
        }
        for (int i = 0; i < pathSegments.size(); i++) {
            String segmentPattern = patternSegments.get(i).replace(JsonBase.WILDCARD, "*");
            if (!StringUtils3.wildcardMatch(segmentPattern, pathSegments.get(i), true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the path stands for the row path: the same path, or one that the row path's
     * wildcard pattern matches.
     */
    public static boolean matches(String rowPath, String path) {
        return pathsEqual(rowPath, path)
                || (rowPath != null && rowPath.indexOf(JsonBase.WILDCARD) >= 0 && matchesWildcard(path, rowPath, false));
    }

    /**
     * The path without its array indexes, such as /json/orders/items for /json/orders[2]/items[0];
     * with escaped keys, an escaped '[' belongs to a name and stays.
     */
    public static String toSchemaPath(String path, boolean escapedKeys) {
        StringBuilder sb = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++) {
            char ch = path.charAt(i);
            if (escapedKeys && ch == ESCAPE && i + 1 < path.length()) {
                sb.append(ch).append(path.charAt(++i));
            } else if (ch == '[') {
                int end = path.indexOf(']', i);
                if (end < 0) {
                    sb.append(path, i, path.length());
                    break;
                }
                i = end;
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * The name as one path segment: with escaped keys, a '\', '/' or '[' in it gets a '\' before
     * it, as push writes it.
     */
    public static String escapeName(String name, boolean escapedKeys) {
        if (!escapedKeys) {
            return name;
        }
        StringBuilder sb = new StringBuilder(name.length() + 4);
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch == ESCAPE || ch == '/' || ch == '[') {
                sb.append(ESCAPE);
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    private static List<String> split(String path, boolean escapedKeys) {
        List<String> segments = new ArrayList<String>();
        int start = path.startsWith("/") ? 1 : 0;
        for (int i = start; i <= path.length(); i++) {
            if (i == path.length() || (path.charAt(i) == '/' && !(escapedKeys && isEscaped(path, i)))) {
                if (i > start) {
                    segments.add(path.substring(start, i));
                }
                start = i + 1;
            }
        }
        return segments;
    }

    private static boolean isEscaped(String path, int position) {
        int escapes = 0;
        for (int i = position - 1; i >= 0 && path.charAt(i) == ESCAPE; i--) {
            escapes++;
        }
        return escapes % 2 == 1;
    }

    private void mark() {
        if (depth == marks.length) {
            int[] grownMarks = new int[depth * 2];
            int[] grownHashes = new int[depth * 2];
            System.arraycopy(marks, 0, grownMarks, 0, depth);
            System.arraycopy(hashes, 0, grownHashes, 0, depth);
            marks = grownMarks;
            hashes = grownHashes;
        }
        marks[depth] = buffer.length();
        hashes[depth] = hash;
        depth++;
    }

    private void append(char ch) {
        buffer.append(ch);
        hash = index.nextHash(hash, ch);
    }

    private void append(String text) {
        for (int i = 0; i < text.length(); i++) {
            append(text.charAt(i));
        }
    }
}
