package JalraTor;

import cdata.sql.SqlTable;

import java.util.HashMap;
import java.util.Map;

/**
 * The join predicates recorded for each table of a query, keyed on the table's alias ignoring
 * case; predicates recorded for one table more than once all hold.
 */
class PredicateTracker {
    private final Map<String, ColumnBinding> predicates = new HashMap<String, ColumnBinding>();

    public void record(SqlTable table, ColumnBinding predicate, ColumnInfoResolver2 resolver) throws Exception {
        if (predicate == null) {
            return;
        }
        String key = keyOf(table);
        predicates.put(key, and(predicates.get(key), predicate, PushdownLevel.Optimized, resolver));
    }

    /**
     * The predicate on the table with the conditions that hold at the level, its own columns
     * read at the given index; null when none is left.
     */
    public ColumnBinding get(SqlTable table, int index, PushdownLevel level, ColumnInfoResolver2 resolver) throws Exception {
        ColumnBinding predicate = predicates.get(keyOf(table));
        if (predicate == null) {
            return null;
        }
        predicate = predicate.removeUnresolved(level);
        if (predicate != null) {
            predicate.retargetAliases(table, index);
        }
        return predicate;
    }

    /**
     * Both hold: a missing side leaves the other one.
     */
    public static ColumnBinding and(ColumnBinding left, ColumnBinding right, PushdownLevel level, ColumnInfoResolver2 resolver) throws Exception {
        if (left == null || right == null) {
            return left == null ? right : left;
        }
        return left.propagateReverse(right, level, resolver);
    }

    /**
     * Either holds: only columns bound on both sides keep conditions, the alternatives of both.
     * A missing side binds nothing, so nothing is left.
     */
    public static ColumnBinding or(ColumnBinding left, ColumnBinding right, PushdownLevel level, ColumnInfoResolver2 resolver) {
        if (left == null || right == null) {
            return null;
        }
        ColumnBinding either = null;
        for (VariableKey key : left.keySet()) {
            if (!right.containsKey(key)) {
                continue;
            }
            ColumnConditions conditions = left.get(key).union(right.get(key), level);
            if (conditions == null) {
                continue;
            }
            if (either == null) {
                either = new ColumnBinding(key, conditions, left.getContext());
            } else {
                either.put(key, conditions);
            }
        }
        return either;
    }

    private static String keyOf(SqlTable table) {
        return String.valueOf(table.getAlias()).toLowerCase();
    }
}
