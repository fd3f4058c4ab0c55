package JalraTor;

import cdata.sql.ColumnInfo;

import java.util.List;

/**
 * A node of a parsed expression tree that can be inspected, rewritten and evaluated against row
 * data.
 */
public interface ExprNode extends EventHandler {
	
	 String getOperator();
	
	 ExprNode getOperand();
	
	 void setOperands(ChannelAccess s, ChannelAccess s2);
	
	 List<ChannelAccess> getConditions();
	
	 boolean isNegated();
	
	 boolean isEmpty();
	
	 boolean isNull();
	
	 boolean isColumn();
	
	 boolean isFunction();
	
	 boolean isAggregate();
	
	 boolean isSubquery();
	
	 boolean isParameter();
	
	 boolean isWildcard();
	
	 void setJoinIndex(JoinRowIndex info);
	
	 String getAlias();
	
	 String getColumnName();
	
	 int getKind();
	
	 void setKind(int kind);
	
	 int getLevel();
	
	 void setLevel(int level);
	
	 ColumnInfo getColumnInfo(int row, int col);
	
	 /**
	  * Evaluates the node within a query context; the value methods below work from a value list.
	  */
	 void evaluate(QueryContext context)throws Exception;
	 Value evaluateValue(ValueList b) throws Exception;
	 Value evaluateDefault(ValueList b) throws Exception;
	
	 List<ChannelAccess> getChildren();
	
	 /**
	  * Compares this node with another in the given context and may throw while doing so.
	  */
	 boolean matchesNode(ExprNode expr, QueryContext context)throws Exception;
	
	 void setValue(Value value);
	
	 Object getValue();
	
	 void finish() throws Exception;

	 String getName();

	 String getDisplayName();

	 String getLabel();

	 ExprNode getParent();

	 /**
	  * The node itself, or the nodes it stands for.
	  */
	 ExprNode[] getParts();

	 void bindPair(ChannelAccess child, ChannelAccess source);

	 void replaceChild(ChannelAccess oldChild, ChannelAccess newChild);

	 void initialize(ExecutionContext ctx) throws Exception;

	 void prepare(QueryContext ctx) throws Exception;

	 /**
	  * Whether the node's value is the same for every row.
	  */
	 boolean isConstant();

	 void release() throws Exception;

	 void refresh() throws Exception;

	 void setListener(JoinRowIndex listener);

	 int getDepth();

	 void setDepth(int depth);

	 int getSize();

	 void setSize(int size);

	 void setOwner(Value owner);

	 Value getOwner();

	 /**
	  * The value that holds this node's result for the row: the owner when one is set, else one
	  * made for the row.
	  */
	 Value resolveOwner(ValueList row) throws Exception;

	 Value lookupOwner(ValueList row) throws Exception;

	 /**
	  * Whether the other node has the same name and equivalent children, in order.
	  */
	 boolean isEquivalent(ExprNode other, ExecutionContext ctx) throws Exception;

	 /*
	  * The properties of the column a node stands for; a node without its own takes its parent's.
	  */
	 boolean isGrouped();

	 boolean isSorted();

	 boolean isFiltered();

	 boolean isIdentity();

	 boolean isUnique();

	 boolean isPrimaryKey();

	 boolean isForeignKey();

	 boolean isIndexed();

	 /*
	  * The clause that the node is in and whether it is inside a window function or a
	  * deterministic expression: a node answers as its parent does.
	  */
	 default boolean isWhere() {
		 return getParent() != null && getParent().isWhere();
	 }

	 default boolean isHaving() {
		 return getParent() != null && getParent().isHaving();
	 }

	 default boolean isGroupBy() {
		 return getParent() != null && getParent().isGroupBy();
	 }

	 default boolean isOrderBy() {
		 return getParent() != null && getParent().isOrderBy();
	 }

	 default boolean isJoinGroup() {
		 return getParent() != null && getParent().isJoinGroup();
	 }

	 default boolean isInWindowFunction() {
		 return getParent() != null && getParent().isInWindowFunction();
	 }

	 default boolean isDeterministic() {
		 return getParent() != null && getParent().isDeterministic();
	 }

	 /**
	  * Whether the node's value can be had without reading a row.
	  */
	 default boolean isEvaluable() {
		 return isConstant();
	 }

	 /**
	  * The node as it reads in the statement, for messages.
	  */
	 default String getText() {
		 return getName();
	 }

	 /*
	  * The clauses that the node this one belongs to is used in: a node answers as its parent
	  * does, and a root as not used in any.
	  */
	 default boolean parentHasLock() {
		 return getParent() != null && getParent().parentHasLock();
	 }

	 default boolean parentIsHidden() {
		 return getParent() != null && getParent().parentIsHidden();
	 }

	 default boolean parentIsGrouped() {
		 return getParent() != null && getParent().parentIsGrouped();
	 }

	 default boolean parentIsSorted() {
		 return getParent() != null && getParent().parentIsSorted();
	 }

	 default boolean parentIsDistinct() {
		 return getParent() != null && getParent().parentIsDistinct();
	 }

	 default boolean parentIsOrdered() {
		 return getParent() != null && getParent().parentIsOrdered();
	 }

	 default boolean parentIsAggregated() {
		 return getParent() != null && getParent().parentIsAggregated();
	 }

	 default boolean parentIsResolved() {
		 return getParent() != null && getParent().parentIsResolved();
	 }

	 /**
	  * A data index is kept by the root of the parent chain.
	  */
	 default void setDataIndex(int index) {
		 if (getParent() != null) {
			 getParent().setDataIndex(index);
		 }
	 }

	 /**
	  * The name that the node is looked up by among equivalent nodes.
	  */
	 default String getLookupName() {
		 return getName();
	 }

	 /*
	  * The clause that the node belongs to, for the node's column in the statement that the tree
	  * is built for, and how the node takes part in a join: a node answers as its parent does,
	  * and a root as the select list does.
	  */
	 default boolean isSelectList() {
		 return getParent() == null || getParent().isSelectList();
	 }

	 default boolean isProjection() {
		 return getParent() == null || getParent().isProjection();
	 }

	 default boolean isCondition() {
		 return getParent() != null && getParent().isCondition();
	 }

	 default boolean isGroupByNode() {
		 return getParent() != null && getParent().isGroupByNode();
	 }

	 default boolean isOrderByNode() {
		 return getParent() != null && getParent().isOrderByNode();
	 }

	 default boolean isHavingNode() {
		 return getParent() != null && getParent().isHavingNode();
	 }

	 default boolean isHiddenNode() {
		 return getParent() != null && getParent().isHiddenNode();
	 }

	 default boolean isJoinCondition() {
		 return getParent() != null && getParent().isJoinCondition();
	 }

	 default boolean isAliasCondition() {
		 return getParent() != null && getParent().isAliasCondition();
	 }

	 default boolean isConditional() {
		 return getParent() != null && getParent().isConditional();
	 }

	 default boolean isDeferred() {
		 return getParent() != null && getParent().isDeferred();
	 }

	 default boolean isSortKey() {
		 return getParent() != null && getParent().isSortKey();
	 }

	 default boolean isOuterReference() {
		 return getParent() != null && getParent().isOuterReference();
	 }

	 default boolean isChainedNested() {
		 return getParent() != null && getParent().isChainedNested();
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
