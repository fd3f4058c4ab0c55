package JalraTor;

import java.util.List;

/**
 * A node of a query's condition and select-list tree, as the planner and the join see it: which
 * clause it comes from, how it takes part in a join, and its evaluation against a row.
 */
public interface Condition extends ExprNode {

	/*
	 * The clause that the node belongs to, for the node's column in the statement that the tree
	 * is built for, and how the node takes part in a join: a node answers as the nearest
	 * condition above it, and a root as the select list does.
	 */
	default boolean isSelectList() {
		return above(this) == null || above(this).isSelectList();
	}

	default boolean isProjection() {
		return above(this) == null || above(this).isProjection();
	}

	default boolean isCondition() {
		return above(this) != null && above(this).isCondition();
	}

	default boolean isGroupByNode() {
		return above(this) != null && above(this).isGroupByNode();
	}

	default boolean isOrderByNode() {
		return above(this) != null && above(this).isOrderByNode();
	}

	default boolean isHavingNode() {
		return above(this) != null && above(this).isHavingNode();
	}

	default boolean isHiddenNode() {
		return above(this) != null && above(this).isHiddenNode();
	}

	default boolean isJoinCondition() {
		return above(this) != null && above(this).isJoinCondition();
	}

	default boolean isAliasCondition() {
		return above(this) != null && above(this).isAliasCondition();
	}

	default boolean isConditional() {
		return above(this) != null && above(this).isConditional();
	}

	default boolean isDeferred() {
		return above(this) != null && above(this).isDeferred();
	}

	default boolean isSortKey() {
		return above(this) != null && above(this).isSortKey();
	}

	default boolean isOuterReference() {
		return above(this) != null && above(this).isOuterReference();
	}

	default boolean isChainedNested() {
		return above(this) != null && above(this).isChainedNested();
	}

	/**
	 * The nearest condition above the node, or null at the root.
	 */
	static Condition above(ExprNode node) {
		ExprNode parent = node.getParent();
		while (parent != null && !(parent instanceof Condition)) {
			parent = parent.getParent();
		}
		return (Condition) parent;
	}

	String getTableAlias();

	int getOrdinal();

	void setIndex(int index);

	/**
	 * Whether the node uses one of the operations that the data source cannot run.
	 */
	boolean usesOperation(List<Object> operations);

	List<ChannelAccess> getDependencies();

	void bindContext(ExecutionContext context) throws Exception;

	void bindRowIndex(JoinRowIndex rowIndex);

	void reset() throws Exception;

	/**
	 * The node's value for the row; a condition gives a TriState.
	 */
	Value evaluate(ValueList row) throws Exception;

	Value evaluateItem(ValueList entry) throws Exception;

	void insertChild(ChannelAccess after, ColumnRef child);
}
