package JalraTor;

import cdata.sql.SqlBuilder;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * The conditions known on one column: alternatives that are ORed, each a list of comparisons
 * that are ANDed. No alternative at all means the conditions contradict, so no row matches.
 */
class ColumnConditions extends ConditionBase<VariableKey> implements Iterable<SortableResultList> {
    private final List<SortableResultList> alternatives = new ArrayList<SortableResultList>();

    public ColumnConditions(VariableKey key, SortableResultList conditions) {
        super(key);
        alternatives.add(conditions);
    }

    private ColumnConditions(VariableKey key) {
        super(key);
    }

    public int size() {
        return alternatives.size();
    }

    public boolean isEmpty() {
        return alternatives.isEmpty();
    }

    @Override
    public Iterator<SortableResultList> iterator() {
        return alternatives.iterator();
    }

    /**
     * The alternatives that hold at the given level, or null when one of them keeps no
     * condition there: an alternative without conditions lets every row through.
     */
    public ColumnConditions resolve(PushdownLevel level) {
        ColumnConditions resolved = new ColumnConditions(getKey());
        for (SortableResultList alternative : alternatives) {
            SortableResultList kept = alternative.filter(level);
            if (kept == null) {
                return null;
            }
            resolved.alternatives.add(kept);
        }
        return resolved;
    }

    /**
     * The conditions of the child and of this column both hold; null when neither side has one
     * at the given level.
     */
    public ColumnConditions propagateReverse(ColumnConditions child, PushdownLevel level, ColumnInfoResolver2 resolver, ExecutionContext context) throws Exception {
        return merge(child, level, resolver, context);
    }

    /**
     * The conditions of the parent and of this column both hold; null when neither side has one
     * at the given level.
     */
    public ColumnConditions propagateForward(ColumnConditions parent, PushdownLevel level, ColumnInfoResolver2 resolver, ExecutionContext context) throws Exception {
        return merge(parent, level, resolver, context);
    }

    /**
     * Either one holds: the alternatives of both that hold at the level, null when one of them
     * keeps no condition there.
     */
    public ColumnConditions union(ColumnConditions other, PushdownLevel level) {
        ColumnConditions mine = resolve(level);
        ColumnConditions theirs = other.resolve(level);
        if (mine == null || theirs == null) {
            return null;
        }
        mine.alternatives.addAll(theirs.alternatives);
        return mine;
    }

    /**
     * Both filters are on the same column in the same scope.
     */
    public boolean canMerge(ColumnConditions other) {
        VariableKey mine = getKey();
        VariableKey theirs = other.getKey();
        return Objects.equals(mine.getScope(), theirs.getScope())
            && StringUtils3.namesEqual(mine.getAlias(), theirs.getAlias())
            && StringUtils3.namesEqual(mine.getNode().getLookupName(), theirs.getNode().getLookupName());
    }

    /**
     * ANDs the two: each alternative of one with each of the other, the comparisons of a pair
     * folded together. A pair that contradicts is dropped.
     */
    public ColumnConditions merge(ColumnConditions other, PushdownLevel level, ColumnInfoResolver2 resolver, ExecutionContext context) throws Exception {
        ColumnConditions mine = resolve(level);
        ColumnConditions theirs = other == null ? null : other.resolve(level);
        if (mine == null && theirs == null) {
            return null;
        }
        if (mine == null || theirs == null) {
            return (mine == null ? theirs : mine).fold(null, resolver, context);
        }
        return mine.fold(theirs, resolver, context);
    }

    private ColumnConditions fold(ColumnConditions other, ColumnInfoResolver2 resolver, ExecutionContext context) throws Exception {
        ColumnConditions result = new ColumnConditions(getKey());
        for (SortableResultList alternative : alternatives) {
            if (other == null) {
                result.addFolded(alternative, resolver, context);
                continue;
            }
            for (SortableResultList otherAlternative : other.alternatives) {
                SortableResultList both = new SortableResultList();
                both.addAll(alternative);
                both.addAll(otherAlternative);
                result.addFolded(both, resolver, context);
            }
        }
        return result;
    }

    private void addFolded(SortableResultList conditions, ColumnInfoResolver2 resolver, ExecutionContext context) throws Exception {
        SortableResultList folded = conditions.resolveDependencies(getKey(), resolver, context);
        if (folded == null) {
            alternatives.add(conditions);
        } else if (!folded.isEmpty()) {
            alternatives.add(folded);
        }
    }

    /**
     * The conditions as SQL on the column: the comparisons of an alternative joined by AND, the
     * alternatives by OR.
     */
    public String getSql() throws Exception {
        SqlBuilder builder = SqlBuilder.createBuilder();
        SqlExpression column = getKey().getNode().getOrderClause();
        StringBuilder sql = new StringBuilder();
        for (SortableResultList alternative : alternatives) {
            if (sql.length() > 0) {
                sql.append(" OR ");
            }
            StringBuilder conjunction = new StringBuilder();
            for (ComparisonCondition condition : alternative) {
                if (conjunction.length() > 0) {
                    conjunction.append(" AND ");
                }
                SqlExpression value = condition.toSqlExpression();
                if (value == null) {
                    value = condition.getExpressionNode().getNode().getOrderClause();
                }
                conjunction.append(builder.buildCriteria(new SqlCriteria(column, condition.getComparisonType(), value)));
            }
            sql.append(alternatives.size() > 1 ? "(" + conjunction + ")" : conjunction.toString());
        }
        return sql.toString();
    }
}
