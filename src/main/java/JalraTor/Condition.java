package JalraTor;

import java.util.List;

/**
 * A node of a query's condition and select-list tree, as the planner and the join see it: which
 * clause it comes from, how it takes part in a join, and its evaluation against a row.
 */
public interface Condition extends ExprNode {

	/*
	 * The clause that the node belongs to.
	 */
	boolean isWhere();

	boolean isHaving();

	boolean isGroupBy();

	boolean isOrderBy();

	boolean isSelectList();

	boolean isProjection();

	boolean isCondition();

	/*
	 * The same, for the node's column in the statement that the tree is built for.
	 */
	boolean isGroupByNode();

	boolean isOrderByNode();

	boolean isHavingNode();

	boolean isHiddenNode();

	/*
	 * How the node takes part in a join.
	 */
	boolean isJoinCondition();

	boolean isJoinGroup();

	boolean isAliasCondition();

	boolean isConditional();

	boolean isDeferred();

	boolean isSortKey();

	boolean isOuterReference();

	boolean isChainedNested();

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

	void reset();

	/**
	 * The node's value for the row; a condition gives a TriState.
	 */
	Value evaluate(ValueList row) throws Exception;

	Value evaluateItem(ValueList entry) throws Exception;

	void insertChild(ChannelAccess after, ColumnRef child);
}
