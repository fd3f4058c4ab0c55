package JalraTor;

import cdata.sql.SqlConditionNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for operations with a left and a right operand.
 *
 */
public abstract class BinaryOperation extends AbstractNode {
    private ChannelAccess leftOperand;
    private ChannelAccess rightOperand;
    private List<ChannelAccess> childrenCache;
    private SqlConditionNode source;
    private Value constantResult;
    protected BinaryOperation(String fqn, ExprNode parseNode) {
        super(fqn, parseNode);
    }

    /**
     * For a predicate or logical operation built from a parsed condition, which getSource gives.
     */
    protected BinaryOperation(String fqn, ExprNode parseNode, SqlConditionNode source) {
        super(fqn, parseNode);
        this.source = source;
    }

    public SqlConditionNode getSource() {
        return source;
    }

    /**
     * Fixes the result, so that evaluation no longer looks at the operands' values.
     */
    protected void setConstantResult(Value result) {
        this.constantResult = result;
    }
    void setLeftOperand(ChannelAccess leftOperand) {
        this.leftOperand = leftOperand;
        // The cached child list is dropped so getChildren() rebuilds it with the new operand.
        this.childrenCache = null;
    }

    void setRightOperand(ChannelAccess rightOperand) {
        this.rightOperand = rightOperand;
        this.childrenCache = null;
    }

    ChannelAccess getLeftOperand() {
        return leftOperand;
    }

    ChannelAccess getRightOperand() {
        return rightOperand;
    }

    public void setLeft(ChannelAccess left) {
        setLeftOperand(left);
    }

    public void setRight(ChannelAccess right) {
        setRightOperand(right);
    }

    public ChannelAccess getLeft() {
        return leftOperand;
    }

    public ChannelAccess getRight() {
        return rightOperand;
    }

    @Override
    public void replaceChild(ChannelAccess existingSegment
            , ChannelAccess newSegment) {
        // Both sides are checked, so a node used as both operands is replaced in both places.
        if (leftOperand == existingSegment) {
            setLeftOperand(newSegment);
        }
        if (rightOperand == existingSegment) {
            setRightOperand(newSegment);
        }
    }

    /**
     * A null old operand fills the first empty side.
     */
    @Override
    public void bindPair(ChannelAccess existingSegment, ChannelAccess newSegment) {
        if (existingSegment != null) {
            replaceChild(existingSegment, newSegment);
        } else if (leftOperand == null) {
            setLeftOperand(newSegment);
        } else {
            setRightOperand(newSegment);
        }
    }

    @Override
    public boolean isConstant() {
        // A missing operand counts as constant.
        return (leftOperand == null || leftOperand.isConstant())
          && (rightOperand == null || rightOperand.isConstant());
    }

    /**
     * Whether the value depends on the rows that the operands read.
     */
    public boolean isValueDependent() {
        return !isConstant();
    }

    /*
     * Forced, and part of a join's ON clause, as the operation that the node is an operand of.
     */
    public boolean isForced() {
        return getParent() instanceof BinaryOperation && ((BinaryOperation) getParent()).isForced();
    }

    public boolean hasJoin() {
        ExprNode parent = getParent();
        return parent instanceof JoinCondition && ((JoinCondition) parent).getJoin() != null
          || parent instanceof BinaryOperation && ((BinaryOperation) parent).hasJoin();
    }

    @Override
    public void prepare(QueryContext context) throws Exception {
        if (leftOperand != null) {
            leftOperand.prepare(context);
        }
        if (rightOperand != null) {
            rightOperand.prepare(context);
        }
    }

    @Override
    public List<ChannelAccess> getChildren() {
        if (childrenCache != null) {
            return childrenCache;
        }
        // Returns null, not an empty list, when both operands are null.
        if (leftOperand != null || rightOperand != null) {
            childrenCache = new ArrayList<ChannelAccess>();
            if (leftOperand != null) {
                childrenCache.add(leftOperand);
            }
            if (rightOperand != null) {
                childrenCache.add(rightOperand);
            }
        }
        return childrenCache;
    }

    @Override
    protected Value process(ValueList list) throws Exception {
        if (constantResult != null) {
            return constantResult;
        }
        // Evaluation requires both operands; the left one is always evaluated first.
        Assertions.assertTrue(leftOperand != null && rightOperand != null);
        return combine(leftOperand.evaluate(list), rightOperand.evaluate(list));
    }

    @Override
    public Value lookupOwner(ValueList list) throws Exception {
        Assertions.assertTrue(leftOperand != null && rightOperand != null);
        return combineAlt(leftOperand.lookupOwner(list), rightOperand.lookupOwner(list));
    }

    /**
     * Combines the left operand with the right one.
     *
     * @param left  the left operand
     * @param right the right operand
     *
     * @return the result of the operation
     */
    protected abstract Value combine(Value left, Value right);

    /**
     * Same as combine() but applied to the results of lookupOwner() on both operands.
     */
    protected abstract Value combineAlt(Value left, Value right);
}
