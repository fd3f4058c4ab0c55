package JalraTor;

import cdata.sql.ColumnInfo;

import java.util.Objects;

/**
 * A node that the planner's conditions are keyed on, in the scope it was bound in: the column a
 * binding is for, or the value a comparison holds, which is a literal, a parameter or a column
 * of another table.
 */
class VariableKey {
    private final ColumnRef node;
    private final Object scope;
    private int position = Integer.MIN_VALUE;
    private ExecutionContext context;

    public VariableKey(ColumnRef node, Object scope) {
        this.node = node;
        this.scope = scope;
    }

    public ColumnRef getNode() {
        return node;
    }

    public Object getScope() {
        return scope;
    }

    /**
     * The alias of the node's table.
     */
    public String getAlias() {
        return node.getAlias4();
    }

    /**
     * Sets the index of the table that the node is read from.
     */
    public void setIndex(int index) {
        node.setIndex(index);
    }

    /**
     * Whether the value is read from a row, rather than known from a literal or a parameter.
     */
    public boolean isDependent() {
        return !node.isEvaluable();
    }

    /**
     * Looks the node's column up in the metadata: its type becomes the position that the
     * conditions on it are merged at, and a column the metadata does not know keeps them apart.
     */
    public void bindContext(ColumnInfoResolver2 resolver) throws Exception {
        ColumnInfo column = resolver.findColumn(node);
        position = column == null ? Integer.MIN_VALUE : column.getDataType();
    }

    public int getPosition() {
        return position;
    }

    /**
     * Keeps the context that the values are compared under.
     */
    public void prepare(int position, ExecutionContext context) {
        this.context = context;
    }

    /**
     * Compares the node's value with the other key's.
     */
    public int compareValue(VariableKey other) {
        return node.compareValue(other.node, context);
    }

    /**
     * Orders keys by scope, table alias and column name, the names ignoring case unless the
     * context compares case.
     */
    public static class KeyComparator implements DescriptorComparator {
        private final ExecutionContext context;

        public KeyComparator(ExecutionContext context) {
            this.context = context;
        }

        @Override
        public int compare(VariableKey one, VariableKey two) {
            if (!Objects.equals(one.scope, two.scope)) {
                return String.valueOf(one.scope).compareTo(String.valueOf(two.scope));
            }
            int result = compareNames(one.getAlias(), two.getAlias());
            return result != 0 ? result : compareNames(one.node.getLookupName(), two.node.getLookupName());
        }

        private int compareNames(String one, String two) {
            if (one == null || two == null) {
                return one == null ? (two == null ? 0 : -1) : 1;
            }
            return context.isCaseInsensitive() ? one.compareToIgnoreCase(two) : one.compareTo(two);
        }
    }
}
