/*
 * Maps variable keys to their column conditions, ordered by the comparator that the execution
 * context's getSubQueryResolver supplies. propagateReverse and propagateForward merge this binding
 * with another binding key by key. Each returns a new binding holding only the keys whose
 * conditions propagated, or null if none did. retargetAliases renumbers keys that refer to a given
 * table alias, and removeUnresolved prunes keys whose conditions cannot be resolved at a pushdown
 * level. The context given at construction is passed on to every binding built from this one.
 */
package JalraTor;

import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class ColumnBinding extends TreeMap<VariableKey, ColumnConditions>
{
    private ExecutionContext context;
    /**
     * A binding always starts with one entry, and context must be non-null because its comparator
     * is read before anything else.
     */
    public ColumnBinding(final VariableKey var, final ColumnConditions column, final ExecutionContext context) {
        super(context.getSubQueryResolver());
        this.put(var, column);
        this.context = context;
    }
    
    /**
     * Each key of this binding is propagated together with the child's conditions for the same
     * key, if any, while keys only in the child are propagated alone. Keys whose result is null
     * are dropped. Only the ValuePropagation and Optimized levels are accepted.
     */
    public ColumnBinding propagateReverse(final ColumnBinding child, final PushdownLevel level, final ColumnInfoResolver2 resolver) throws Exception {
        Assertions.assertTrue(level == PushdownLevel.ValuePropagation || level == PushdownLevel.Optimized);
        ColumnBinding reverseBinding = null;
        for (final VariableKey key : this.keySet()) {
            final ColumnConditions bColumn = this.get(key).propagateReverse((child != null && child.containsKey(key)) ? child.get(key) : null, level, resolver, this.context);
            if (bColumn != null) {
                // The result is created with its first surviving entry, since the constructor
                // needs one; so a null result means nothing propagated.
                if (reverseBinding == null) {
                    reverseBinding = new ColumnBinding(key, bColumn, this.context);
                }
                else {
                    reverseBinding.put(key, bColumn);
                }
            }
        }
        if (child != null) {
            for (final VariableKey key : child.keySet()) {
                if (!this.containsKey(key)) {
                    final ColumnConditions bColumn = child.get(key).propagateReverse(null, level, resolver, this.context);
                    if (bColumn != null) {
                        if (reverseBinding == null) {
                            reverseBinding = new ColumnBinding(key, bColumn, this.context);
                        }
                        else {
                            reverseBinding.put(key, bColumn);
                        }
                    }
                }
            }
        }
        return reverseBinding;
    }
    
    /**
     * Same merge as propagateReverse but toward a parent: shared keys use the parent's conditions,
     * parent-only keys propagate alone, and the result is null when nothing propagates.
     */
    public ColumnBinding propagateForward(final ColumnBinding parent, final PushdownLevel level, final ColumnInfoResolver2 resolver) throws Exception {
        Assertions.assertTrue(level == PushdownLevel.ValuePropagation || level == PushdownLevel.Optimized);
        ColumnBinding forwardBinding = null;
        for (final VariableKey key : this.keySet()) {
            final ColumnConditions bColumn = this.get(key).propagateForward((parent != null && parent.containsKey(key)) ? parent.get(key) : null, level, resolver, this.context);
            if (bColumn != null) {
                if (forwardBinding == null) {
                    forwardBinding = new ColumnBinding(key, bColumn, this.context);
                }
                else {
                    forwardBinding.put(key, bColumn);
                }
            }
        }
        if (parent != null) {
            for (final VariableKey key : parent.keySet()) {
                if (!this.containsKey(key)) {
                    final ColumnConditions bColumn = parent.get(key).propagateForward(null, level, resolver, this.context);
                    if (bColumn != null) {
                        if (forwardBinding == null) {
                            forwardBinding = new ColumnBinding(key, bColumn, this.context);
                        }
                        else {
                            forwardBinding.put(key, bColumn);
                        }
                    }
                }
            }
        }
        return forwardBinding;
    }
    
    /**
     * Sets index on every key naming the table's alias, matched case-insensitively: each
     * condition's own key and the key inside each comparison condition. The key objects are
     * changed in place.
     */
    public void retargetAliases(final SqlTable table, final int index) throws Exception {
        for (final ColumnConditions cc : this.values()) {
            final VariableKey k1 = cc.getKey();
            if (StringUtils2.equalsIgnoreCase(k1.getAlias(), table.getAlias())) {
                k1.setIndex(index);
            }
            final Iterator iterator = cc.iterator();
            while (iterator.hasNext()) {
                final SortableResultList cols = (SortableResultList)iterator.next();
                for (final ComparisonCondition ccol : cols) {
                    final VariableKey k2 = ccol.getKey();
                    if (StringUtils2.equalsIgnoreCase(k2.getAlias(), table.getAlias())) {
                        k2.setIndex(index);
                    }
                }
            }
        }
    }
    
    /**
     * Drops keys whose non-empty conditions resolve to null at the level; empty conditions are
     * kept. For keys a and b where only b fails, b is removed and this binding is returned holding
     * a. If every key fails, null is returned and the binding is left unchanged.
     */
    public ColumnBinding removeUnresolved(final PushdownLevel level) {
        List<VariableKey> unresolved = null;
        for (final VariableKey key : this.keySet()) {
            final ColumnConditions c = this.get(key);
            if (c.size() <= 0 || c.resolve(level) != null) {
                continue;
            }
            // Keys are collected here and removed afterwards, because removing from the map while
            // iterating keySet would break the iteration.
            if (unresolved == null) {
                unresolved = new ArrayList<VariableKey>();
            }
            unresolved.add(key);
        }
        if (unresolved == null) {
            return this;
        }
        if (unresolved.size() == this.size()) {
            return null;
        }
        for (final VariableKey key2 : unresolved) {
            this.remove(key2);
        }
        return this;
    }
    
    public ExecutionContext getContext() {
        return this.context;
    }
}
