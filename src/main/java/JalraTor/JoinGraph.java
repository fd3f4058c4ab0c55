package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns of a query's tables that its join predicates hold equal, in groups: a column of one
 * table stands for the columns of the other tables in its group.
 */
class JoinGraph {
    private final Map<String, ColumnRef> columns = new LinkedHashMap<String, ColumnRef>();
    private final Map<String, String> parents = new HashMap<String, String>();
    private boolean joined;

    public JoinGraph(List<SqlTable> tables, PredicateTracker tracker, ColumnInfoResolver2 context, TraceListener tracer) throws Exception {
        for (int i = 0; i < tables.size(); i++) {
            ColumnBinding predicate = tracker.get(tables.get(i), i, PushdownLevel.Optimized, context);
            if (predicate == null) {
                continue;
            }
            for (ColumnConditions conditions : predicate.values()) {
                // Only a single alternative of plain equalities ties the columns together.
                if (conditions.size() != 1) {
                    continue;
                }
                for (ComparisonCondition condition : conditions.iterator().next()) {
                    VariableKey other = condition.getExpressionNode();
                    if (condition.getComparisonType() != ComparisonType.EQUAL || !other.isDependent()) {
                        continue;
                    }
                    join(conditions.getKey(), other);
                    joined = true;
                    tracer.traceMessageLevel("Join columns: " + nameOf(conditions.getKey()) + " = " + nameOf(other), TraceLevel.COMMENTS);
                }
            }
        }
    }

    /**
     * The resolver of joined columns; null when no tables are joined.
     */
    public ColumnResolver getResolver() {
        return joined ? new ColumnResolver() : null;
    }

    private void join(VariableKey one, VariableKey two) {
        String first = find(add(one));
        String second = find(add(two));
        if (!first.equals(second)) {
            parents.put(first, second);
        }
    }

    private String add(VariableKey key) {
        String name = nameOf(key);
        if (!columns.containsKey(name)) {
            columns.put(name, key.getNode());
            parents.put(name, name);
        }
        return name;
    }

    private String find(String name) {
        String parent = parents.get(name);
        while (!parent.equals(name)) {
            name = parent;
            parent = parents.get(name);
        }
        return name;
    }

    private static String nameOf(VariableKey key) {
        return (key.getAlias() + "." + key.getNode().getLookupName()).toLowerCase();
    }

    private static boolean isOf(ColumnRef column, SqlTable table) {
        return StringUtils3.namesEqual(column.getTable().getAlias(), table.getAlias());
    }

    /**
     * Finds, for a column, the columns of another table that the joins hold equal to it.
     */
    class ColumnResolver {
        /**
         * The column of the table that is joined equal to the given column, or null.
         */
        public ColumnRef resolve(ColumnRef column, SqlTable table) {
            String name = (column.getAlias4() + "." + column.getLookupName()).toLowerCase();
            if (!columns.containsKey(name)) {
                return null;
            }
            String group = find(name);
            for (Map.Entry<String, ColumnRef> entry : columns.entrySet()) {
                if (isOf(entry.getValue(), table) && find(entry.getKey()).equals(group)) {
                    return entry.getValue();
                }
            }
            return null;
        }

        /**
         * The columns of the table that take part in a join, or null when the table is not joined.
         */
        public List<ColumnRef> getJoinedColumns(SqlTable table) {
            List<ColumnRef> joinedColumns = null;
            for (ColumnRef column : columns.values()) {
                if (isOf(column, table)) {
                    if (joinedColumns == null) {
                        joinedColumns = new ArrayList<ColumnRef>();
                    }
                    joinedColumns.add(column);
                }
            }
            return joinedColumns;
        }
    }
}
