/*
 * Represents a comparison of a keyed expression against a value and reduces pairs of such
 * comparisons. resolve hands two conditions to Combiner.combine, which prepares both expression
 * nodes and then picks a combiner from a table indexed by the two operator indexes from
 * getOperatorIndex. The chosen combiner returns zero, one or two of the inputs, or a new EQUAL
 * condition. OrderComparator sorts conditions by column reference and then operator index, and
 * toSqlExpression turns a bound reference into its explicit clause or a SQL literal.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlExpression;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

/**
 * The key passed to the base constructor is what getExpressionNode later returns through getKey.
 */
class ComparisonCondition extends ConditionBase<VariableKey>
{
    /**
     * Selects the row or column in the combiner table through getOperatorIndex.
     */
    private ComparisonType comparisonType;
    /**
     * Read only by matchesValue; conditions merged by MergeEqual get
     * PushdownLevel.ValuePropagation.
     */
    private PushdownLevel value;

    /**
     * Orders conditions by column reference under the stored context and breaks ties by operator
     * index, so on the same column SMALLER sorts before EQUAL and IS.
     */
    public static class OrderComparator implements ContextComparator
    {
        private ExecutionContext context;

        public OrderComparator(ExecutionContext context)
        {
            this.context = context;
        }

        @Override
        public ExecutionContext getSortOrder() {
            return context;
        }

        public int compareNodes(ComparisonCondition arg1, ComparisonCondition arg2)
        {
            // The same instance compares equal without touching its expression node.
            if (arg1 == arg2) return 0;

            ColumnRef m1 = arg1.getExpressionNode().getNode();
            ColumnRef m2 = arg2.getExpressionNode().getNode();

            // Any nonzero column comparison decides the order; the call is repeated to return that
            // result.
            if (m1.compareValue(m2, context) != 0)
                return m1.compareValue(m2, context);

            // Indexes lie in 0 to 7, so the difference cannot overflow; for example BIGGER (4)
            // against SMALLER (0) gives 4.
            return arg1.getOperatorIndex() - arg2.getOperatorIndex();
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            // Both arguments are cast, so anything that is not a ComparisonCondition raises
            // ClassCastException.
            return compareNodes((ComparisonCondition) arg0, (ComparisonCondition) arg1);
        }
    }

    public ComparisonCondition(VariableKey node, ComparisonType comparisonType, PushdownLevel value)
    {
        super(node);
        this.comparisonType = comparisonType;
        this.value = value;
    }

    public ComparisonType getComparisonType()
    {
        return comparisonType;
    }

    /**
     * True when this condition's level is at or above the given one under PushdownLevel's
     * ordering; equal levels match.
     */
    public boolean matchesValue(PushdownLevel value) {
        return this.value.compareTo(value) >= 0;
    }

    public VariableKey getExpressionNode() {
        return getKey();
    }

    /**
     * The returned array may hold zero, one or two conditions, depending on the combiner chosen
     * for the two operators.
     */
    public ComparisonCondition[] resolve(ComparisonCondition other, int thisOperatorDepth, ExecutionContext ctx) {
        return Combiner.combine(this, other, thisOperatorDepth, ctx);
    }

    public SqlExpression toSqlExpression() {
        ColumnRef expr = getExpressionNode().getNode();
        // An unbound reference yields null; a bound one prefers its explicit order clause, then a
        // NULL literal, then a literal built from its data type and value.
        if (!expr.isBound())
            return null;

        SqlExpression explicitOrderExpr = expr.getOrderClause();
        if (explicitOrderExpr != null)
            return explicitOrderExpr;
        else if (expr.isNull())
            return new SqlValueExpression(SqlValue.getNullValueInstance());
        else
            return new SqlValueExpression(new SqlValue(expr.getDataType(), expr.getValue(), null));
    }

    // Indexed by the operator indexes of the first and the second condition.
    private static Combiner[][] RESOLVER_TABLE = new Combiner[][]{
        {
            // SMALLER
            KeepMinAny.INSTANCE7, PickLesserReversed.INSTANCE11, 
            KeepBelowOnlyReversed.INSTANCE4, KeepBelowBothReversed.INSTANCE29, KeepBelowBothAltReversed.INSTANCE28,
            DropBoth.INSTANCE16, KeepFirst.INSTANCE14, PassBoth.INSTANCE },
        {
            // SMALLER_EQUAL
            PickLesser.INSTANCE10, KeepMin.INSTANCE6, 
            KeepAtMostReversed.INSTANCE27, MergeEqualReversed.INSTANCE26, KeepAboveBoth.INSTANCE21,
            DropBoth.INSTANCE16, KeepFirst.INSTANCE14, PassBoth.INSTANCE },
        {
            // EQUAL
        	KeepBelow.INSTANCE3, KeepAtMost.INSTANCE23, 
            KeepEqual.INSTANCE, KeepAtLeast.INSTANCE8,
            KeepAbove.INSTANCE18, 
            DropBoth.INSTANCE16, KeepFirst.INSTANCE14, PassBoth.INSTANCE },
        {
            // BIGGER_EQUAL
            KeepBelowBoth.INSTANCE12, MergeEqual.INSTANCE13,
            KeepAtLeastReversed.INSTANCE9, KeepMax.INSTANCE5, PickGreater.INSTANCE2,
            DropBoth.INSTANCE16, KeepFirst.INSTANCE14, PassBoth.INSTANCE },
        {
            // BIGGER
            KeepBelowBothAlt.INSTANCE20, KeepAboveBothReversed.INSTANCE22,
            KeepAboveReversed.INSTANCE19, PickGreaterReversed.INSTANCE17, KeepMaxAny.INSTANCE15,
            DropBoth.INSTANCE16, KeepFirst.INSTANCE14, PassBoth.INSTANCE },
        {
            // IS
            DropBothAlt.INSTANCE25, DropBothAlt.INSTANCE25,
            DropBothAlt.INSTANCE25, DropBothAlt.INSTANCE25,
            DropBothAlt.INSTANCE25,
            KeepFirst.INSTANCE14, DropBothAlt.INSTANCE25, PassBoth.INSTANCE },
        {
            // IS_NOT
            KeepSecond.INSTANCE24, KeepSecond.INSTANCE24,
            KeepSecond.INSTANCE24, KeepSecond.INSTANCE24,
            KeepSecond.INSTANCE24,
            DropBoth.INSTANCE16, KeepSecond.INSTANCE24, PassBoth.INSTANCE },
        {
            // any other comparison type
            PassBoth.INSTANCE, PassBoth.INSTANCE,
            PassBoth.INSTANCE, PassBoth.INSTANCE,  PassBoth.INSTANCE,
            PassBoth.INSTANCE, PassBoth.INSTANCE, PassBoth.INSTANCE },
        };
    
    /**
     * Each subclass has one static instance referenced from RESOLVER_TABLE; apply receives the
     * conditions in the order they were passed to combine.
     */
    public static abstract class Combiner {
        protected Combiner() { ; }
        
        public static ComparisonCondition[] combine(ComparisonCondition valOne, ComparisonCondition valTwo, int thisOperatorDepth, ExecutionContext ctx) {
            // Integer.MIN_VALUE is a sentinel depth: both conditions come back unchanged and their
            // nodes are not prepared.
            if (thisOperatorDepth == Integer.MIN_VALUE)
                return new ComparisonCondition[]{ valOne, valTwo };
            
            // Both nodes are prepared before the table lookup, so the compareValue calls inside
            // every combiner see prepared nodes.
            valOne.getExpressionNode().prepare(thisOperatorDepth, ctx);
            valTwo.getExpressionNode().prepare(thisOperatorDepth, ctx);

            // The row is the first condition's operator index and the column the second's; for
            // example x = 3 (EQUAL, 2) with x < 5 (SMALLER, 0) picks KeepBelow, which keeps x = 3
            // because 3 compares below 5, and would return an empty array for x = 7.
            return RESOLVER_TABLE[valOne.getOperatorIndex()][valTwo.getOperatorIndex()].apply(valOne, valTwo);
        }
        
        protected abstract ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo);
    }

    /**
     * Every type other than the seven listed gets 7, whose row and column hold only PassBoth, so
     * such pairs are never reduced.
     */
    public int getOperatorIndex() {
        switch (comparisonType) {
            case SMALLER: return 0;
            case SMALLER_EQUAL: return 1;
            case EQUAL: return 2;
            case BIGGER_EQUAL: return 3;
            case BIGGER: return 4;
            case IS: return 5;
            case IS_NOT: return 6;
            default: return 7;
        }
    }
    
    /**
     * Returns both conditions unchanged, in their given order.
     */
    public static class PassBoth extends Combiner {
        protected PassBoth() { ; }
        
        public static Combiner INSTANCE = new PassBoth();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            return new ComparisonCondition[]{ valOne, valTwo };
        }
    }
    
    public static class KeepEqual extends Combiner {
        protected KeepEqual() { ; }
        
        public static Combiner INSTANCE = new KeepEqual();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            // EQUAL with EQUAL: equal values keep the first, so x = 4 and x = 4 gives x = 4, while
            // different values give an empty array.
            if (valOne.getExpressionNode().compareValue(valTwo.getExpressionNode()) == 0)
                return new ComparisonCondition[]{ valOne };
            else
                return new ComparisonCondition[0];
        }
    }
    
    /**
     * Keeps the higher value and the first condition on a tie; reached for BIGGER_EQUAL with
     * BIGGER_EQUAL, so x >= 3 and x >= 7 keeps x >= 7.
     */
    public static class KeepMax extends PassBoth {
        protected KeepMax() { ; }
        
        public static Combiner INSTANCE5 = new KeepMax();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            int cmp = valOne.getExpressionNode().compareValue(valTwo.getExpressionNode());
            return new ComparisonCondition[]{ cmp >= 0 ? valOne : valTwo };
        }
    }
    
    /**
     * Keeps the lower value and the first condition on a tie; reached for SMALLER_EQUAL with
     * SMALLER_EQUAL, so x <= 3 and x <= 7 keeps x <= 3.
     */
    public static class KeepMin extends PassBoth {
        protected KeepMin() { ; }
        
        public static Combiner INSTANCE6 = new KeepMin();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            int cmp = valOne.getExpressionNode().compareValue(valTwo.getExpressionNode());
            return new ComparisonCondition[]{ cmp <= 0 ? valOne : valTwo };
        }
    }
    
    /**
     * Inherits KeepMax.apply unchanged; the table uses it for BIGGER with BIGGER.
     */
    public static class KeepMaxAny extends KeepMax {
        protected KeepMaxAny() { ; }
        
        public static Combiner INSTANCE15 = new KeepMaxAny();
    }
    
    /**
     * Inherits KeepMin.apply unchanged; the table uses it for SMALLER with SMALLER.
     */
    public static class KeepMinAny extends KeepMin {
        protected KeepMinAny() { ; }
        
        public static Combiner INSTANCE7 = new KeepMinAny();
    }
    
    /**
     * EQUAL with BIGGER_EQUAL: x = 5 and x >= 5 keeps x = 5, while x = 2 and x >= 5 gives an empty
     * array.
     */
    public static class KeepAtLeast extends PassBoth {
        protected KeepAtLeast() { ; }
        
        public static Combiner INSTANCE8 = new KeepAtLeast();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            if (valOne.getExpressionNode().compareValue(valTwo.getExpressionNode()) >= 0)
                return new ComparisonCondition[]{ valOne };
            else
                return new ComparisonCondition[0];
        }
    }
    
    /**
     * EQUAL with SMALLER_EQUAL: the first is kept when its value is at or below the second's,
     * otherwise nothing is.
     */
    public static class KeepAtMost extends PassBoth {
        protected KeepAtMost() { ; }
        
        public static Combiner INSTANCE23 = new KeepAtMost();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            if (valOne.getExpressionNode().compareValue(valTwo.getExpressionNode()) <= 0)
                return new ComparisonCondition[]{ valOne };
            else
                return new ComparisonCondition[0];
        }
    }
    
    /**
     * EQUAL with BIGGER: the first is kept only when strictly above, so x = 5 and x > 5 gives an
     * empty array.
     */
    public static class KeepAbove extends PassBoth {
        protected KeepAbove() { ; }
        
        public static Combiner INSTANCE18 = new KeepAbove();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            if (valOne.getExpressionNode().compareValue(valTwo.getExpressionNode()) > 0)
                return new ComparisonCondition[]{ valOne };
            else
                return new ComparisonCondition[0];
        }
    }
    
    /**
     * EQUAL with SMALLER: the first is kept only when its value is strictly below the second's.
     */
    public static class KeepBelow extends PassBoth {
        protected KeepBelow() { ; }
        
        public static Combiner INSTANCE3 = new KeepBelow();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            if (valOne.getExpressionNode().compareValue(valTwo.getExpressionNode()) < 0)
                return new ComparisonCondition[]{ valOne };
            else
                return new ComparisonCondition[0];
        }
    }
    
    /**
     * BIGGER_EQUAL with EQUAL: the swap makes the EQUAL condition the one tested and kept, so x >=
     * 3 and x = 4 gives x = 4.
     */
    public static class KeepAtLeastReversed extends KeepAtLeast {
        protected KeepAtLeastReversed() { ; }
        
        public static Combiner INSTANCE9 = new KeepAtLeastReversed();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            return super.apply(valTwo, valOne);
        }
    }
    
    /**
     * BIGGER_EQUAL with SMALLER_EQUAL: equal bounds collapse into a new EQUAL condition on the
     * first node, so x >= 5 and x <= 5 gives x = 5; a lower first bound keeps both, a higher one
     * keeps neither.
     */
    public static class MergeEqual extends PassBoth {
        protected MergeEqual() { ; }
        
        public static Combiner INSTANCE13 = new MergeEqual();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            int cmp = valOne.getExpressionNode().compareValue(valTwo.getExpressionNode());
            if (cmp == 0) {
                ComparisonCondition newCondition = new ComparisonCondition(valOne.getExpressionNode(), ComparisonType.EQUAL, PushdownLevel.ValuePropagation);
                return new ComparisonCondition[]{ newCondition };
            } else if (cmp < 0) {
                return new ComparisonCondition[]{ valOne, valTwo };
            } else {
                return new ComparisonCondition[0];
            }
        }
    }
    
    /**
     * BIGGER_EQUAL with BIGGER: the first wins only when strictly greater, so a tie keeps the
     * second, as x >= 5 and x > 5 gives x > 5.
     */
    public static class PickGreater extends PassBoth {
        protected PickGreater() { ; }
        
        public static Combiner INSTANCE2 = new PickGreater();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            if (valOne.getExpressionNode().compareValue(valTwo.getExpressionNode()) > 0)
                return new ComparisonCondition[]{ valOne };
            else
                return new ComparisonCondition[]{ valTwo };
        }
    }
    
    /**
     * BIGGER_EQUAL with SMALLER: both are kept, in order, only when the lower bound is strictly
     * below the upper, so x >= 3 and x < 3 keeps neither.
     */
    public static class KeepBelowBoth extends PassBoth {
        protected KeepBelowBoth() { ; }
        
        public static Combiner INSTANCE12 = new KeepBelowBoth();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            if (valOne.getExpressionNode().compareValue(valTwo.getExpressionNode()) < 0)
                return new ComparisonCondition[]{ valOne, valTwo };
            else
                return new ComparisonCondition[0];
        }
    }
    
    /**
     * SMALLER_EQUAL with EQUAL: keeps the EQUAL condition when its value is at or below the bound.
     */
    public static class KeepAtMostReversed extends KeepAtMost {
        protected KeepAtMostReversed() { ; }
        
        public static Combiner INSTANCE27 = new KeepAtMostReversed();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            return super.apply(valTwo, valOne);
        }
    }
    
    /**
     * SMALLER_EQUAL with BIGGER_EQUAL: after the swap a kept pair comes back with the BIGGER_EQUAL
     * condition first, and a merged EQUAL uses its node.
     */
    public static class MergeEqualReversed extends MergeEqual {
        protected MergeEqualReversed() { ; }
        
        public static Combiner INSTANCE26 = new MergeEqualReversed();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            return super.apply(valTwo, valOne);
        }
    }
    
    /**
     * SMALLER_EQUAL with BIGGER: both are kept, in order, only when the upper bound is strictly
     * above, so x <= 5 and x > 5 keeps neither.
     */
    public static class KeepAboveBoth extends PassBoth {
        protected KeepAboveBoth() { ; }
        
        public static Combiner INSTANCE21 = new KeepAboveBoth();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            if (valOne.getExpressionNode().compareValue(valTwo.getExpressionNode()) > 0)
                return new ComparisonCondition[]{ valOne, valTwo };
            else
                return new ComparisonCondition[0];
        }
    }
    
    /**
     * SMALLER_EQUAL with SMALLER: the first wins only when strictly lower, so x <= 5 and x < 5
     * gives x < 5.
     */
    public static class PickLesser extends PassBoth {
        protected PickLesser() { ; }
        
        public static Combiner INSTANCE10 = new PickLesser();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            int cmp = valOne.getExpressionNode().compareValue(valTwo.getExpressionNode());
            return new ComparisonCondition[]{ cmp < 0 ? valOne : valTwo };
        }
    }
    
    /**
     * BIGGER with EQUAL: keeps the EQUAL condition only when its value is strictly above the
     * bound.
     */
    public static class KeepAboveReversed extends KeepAbove {
        protected KeepAboveReversed() { ; }
        
        public static Combiner INSTANCE19 = new KeepAboveReversed();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            return super.apply(valTwo, valOne);
        }
    }
    
    /**
     * BIGGER with BIGGER_EQUAL: after the swap a tie keeps the BIGGER condition, so x > 5 and x >=
     * 5 gives x > 5.
     */
    public static class PickGreaterReversed extends PickGreater {
        protected PickGreaterReversed() { ; }
        
        public static Combiner INSTANCE17 = new PickGreaterReversed();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            return super.apply(valTwo, valOne);
        }
    }
    
    /**
     * BIGGER with SMALLER_EQUAL: returns both, the SMALLER_EQUAL condition first, when its value
     * is strictly above the BIGGER one.
     */
    public static class KeepAboveBothReversed extends KeepAboveBoth {
        protected KeepAboveBothReversed() { ; }
        
        public static Combiner INSTANCE22 = new KeepAboveBothReversed();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            return super.apply(valTwo, valOne);
        }
    }
    
    /**
     * BIGGER with SMALLER: both are kept, in order, only when the first value is strictly below
     * the second.
     */
    public static class KeepBelowBothAlt extends PassBoth {
        protected KeepBelowBothAlt() { ; }
        
        public static Combiner INSTANCE20 = new KeepBelowBothAlt();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            if (valOne.getExpressionNode().compareValue(valTwo.getExpressionNode()) < 0)
                return new ComparisonCondition[]{ valOne, valTwo };
            else
                return new ComparisonCondition[0];
        }
    }
    
    /**
     * SMALLER with EQUAL: keeps the EQUAL condition only when strictly below, so x < 5 and x = 5
     * gives an empty array.
     */
    public static class KeepBelowOnlyReversed extends KeepBelow {
        protected KeepBelowOnlyReversed() { ; }
        
        public static Combiner INSTANCE4 = new KeepBelowOnlyReversed();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            return super.apply(valTwo, valOne);
        }
    }
    
    /**
     * SMALLER with BIGGER_EQUAL: returns both, the BIGGER_EQUAL condition first, when its value is
     * below the SMALLER one.
     */
    public static class KeepBelowBothReversed extends KeepBelowBoth {
        protected KeepBelowBothReversed() { ; }
        
        public static Combiner INSTANCE29 = new KeepBelowBothReversed();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            return super.apply(valTwo, valOne);
        }
    }
    
    /**
     * SMALLER with SMALLER_EQUAL: a tie keeps the SMALLER condition, and otherwise the lower bound
     * wins.
     */
    public static class PickLesserReversed extends PickLesser {
        protected PickLesserReversed() { ; }
        
        public static Combiner INSTANCE11 = new PickLesserReversed();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            return super.apply(valTwo, valOne);
        }
    }
    
    /**
     * SMALLER with BIGGER: after the swap a kept pair has the BIGGER condition first.
     */
    public static class KeepBelowBothAltReversed extends KeepBelowBothAlt {
        protected KeepBelowBothAltReversed() { ; }
        
        public static Combiner INSTANCE28 = new KeepBelowBothAltReversed();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            return super.apply(valTwo, valOne);
        }
    }
    
    /**
     * Used when any of the five value comparisons, or IS_NOT, is followed by IS.
     */
    public static class DropBoth extends PassBoth {
        protected DropBoth() { ; }
        
        public static Combiner INSTANCE16 = new DropBoth();
        
        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            return new ComparisonCondition[0];
        }
    }

    /**
     * Inherits DropBoth.apply, so it also returns an empty array; the IS row uses it against the
     * value comparisons and IS_NOT.
     */
    public static class DropBothAlt extends DropBoth {
        protected DropBothAlt() { ; }

        public static Combiner INSTANCE25 = new DropBothAlt();
    }

    /**
     * Used for a value comparison followed by IS_NOT, and for IS with IS.
     */
    public static class KeepFirst extends PassBoth {
        protected KeepFirst() { ; }

        public static Combiner INSTANCE14 = new KeepFirst();

        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            return new ComparisonCondition[]{ valOne };
        }
    }

    /**
     * Used on the IS_NOT row against the value comparisons and IS_NOT.
     */
    public static class KeepSecond extends PassBoth {
        protected KeepSecond() { ; }

        public static Combiner INSTANCE24 = new KeepSecond();

        @Override
        protected ComparisonCondition[] apply(ComparisonCondition valOne, ComparisonCondition valTwo) {
            return new ComparisonCondition[]{ valTwo };
        }
    }
}
