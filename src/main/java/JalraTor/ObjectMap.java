package JalraTor;

import java.util.Hashtable;

/**
 * Maps a table alias and column name pair to its wrapper. Keys are case-insensitive, built the
 * same way for lookup and insert.
 */
public class ObjectMap extends Hashtable<String, Column> {
    /**
     * Builds the key as "alias->name" in lower case, so "A"/"b" and "a"/"B" both give "a->b".
     */
    private static String keyOf(ExprNode column) {
        return (column.getAlias() + "->" + column.getName()).toLowerCase();
    }

    /**
     * A null column returns null rather than throwing.
     */
    public Column find(ExprNode column) {
        if (column == null) return null;
        return get(keyOf(column));
    }

    public void add(Column column) {
        // A null argument is ignored, since Hashtable rejects null values.
        if (column == null) return;
        put(keyOf(column), column);
    }
}
