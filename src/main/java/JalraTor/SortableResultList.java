/*
 * List of comparison conditions with helpers to split and combine them. filter picks the
 * conditions matching a pushdown level. resolveDependencies separates dependent from independent
 * conditions, sorts the dependent ones with the context's comparator, and folds each into the one
 * before it through resolve, returning the independent conditions plus the merged results.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeMap;

class SortableResultList extends ArrayList<ComparisonCondition> {
    public SortableResultList filter(PushdownLevel partType) {
        SortableResultList com = null;
        for (ComparisonCondition c : this) {
            if (!c.matchesValue(partType)) {
                continue;
            }

            // Returns null, not an empty list, when nothing matches.
            if (com == null)
                com = new SortableResultList();
            com.add(c);
        }
        return com;
    }

    private void sortBy(ContextComparator comp) {
        if (this.size() < 2)
            return;
        // Conditions that the comparator ranks equal share one key, and only the last one added is
        // kept, so sorting can shrink the list.
        TreeMap<ComparisonCondition, ComparisonCondition> sorter = new TreeMap<ComparisonCondition, ComparisonCondition>(comp);
        for (ComparisonCondition c : this) {
            sorter.put(c, c);
        }

        this.clear();

        for (ComparisonCondition c : sorter.values()) {
            this.add(c);
        }
    }

    public SortableResultList resolveDependencies(VariableKey pi, ColumnInfoResolver2 context1, ExecutionContext context2) throws Exception {

        SortableResultList consts = null;
        SortableResultList exprs = null;

        // bindContext is called only when a column resolver is given.
        if (context1 != null)
            pi.bindContext(context1);

        for (ComparisonCondition c : this) {
            if (c.getExpressionNode().isDependent()) {
                if (exprs == null)
                    exprs = new SortableResultList();
                exprs.add(c);
            } else {
                if (consts == null)
                    consts = new SortableResultList();
                consts.add(c);
            }
        }

        // With fewer than two dependent conditions nothing is merged, and the list itself is
        // returned unchanged.
        if (exprs != null && exprs.size() >= 2) {
            if (consts == null)
                consts = new SortableResultList();

            exprs.sortBy(context2.getEventSink());

            // If sorting collapses the dependent conditions to one, it is simply added to the
            // independent ones.
            if (exprs.size() < 2) {
                for (ComparisonCondition c : exprs)
                    consts.add(c);
                return consts;
            }

            // A HashSet drops duplicate results, so the merged conditions are not added in sorted
            // order.
            HashSet<ComparisonCondition> newExprs = new HashSet<ComparisonCondition>();
            ComparisonCondition prev = exprs.get(0);
            for (int i = 1; i < exprs.size(); i++) {
                ComparisonCondition next = exprs.get(i);
                // A null result aborts the whole call with null; an empty array clears the
                // independent conditions and returns that empty list.
                ComparisonCondition[] temp = next.resolve(prev, pi.getPosition(), context2);
                if (temp == null)
                    return null;
                if (temp.length == 0) {
                    consts.clear();
                    return consts;
                }

                // Every returned condition is kept; with one result it becomes prev, and with
                // several, prev goes back to next.
                for (ComparisonCondition t : temp) {
                    prev = t;
                    newExprs.add(t);
                }
                if (temp.length > 1)
                    prev = next;
            }

            for (ComparisonCondition c : newExprs) {
                consts.add(c);
            }
            return consts;
        } else {
            return this;
        }
    }
}
