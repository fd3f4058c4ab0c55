package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlExpression;
import cdata.sql.SqlTable;

/**
 * A node that stands for a column or an expression of a statement: its table, names and the
 * clauses that the node it belongs to is used in, with its place among the columns of the
 * result and in the rows.
 */
public interface QueryNode extends ChannelAccess {

	QueryNode copy() throws Exception;

	/**
	 * A copy placed at the position of the given group.
	 */
	QueryNode withIndex(int newPosition, ItemList3 newItem) throws Exception;

	void mergeFrom(QueryNode node) throws Exception;

	StringBuilder appendTo(StringBuilder sb) throws Exception;

	void prepare() throws Exception;

	boolean isDistinct();

	boolean hasExpression();

	SqlExpression getOrderClause();

	SqlExpression getWhereClause();

	void addChild(ExprNode node);

	void linkChildren(ChannelAccess first, ChannelAccess second);

	boolean isSameAs(ExprNode other, ExecutionContext execContext) throws Exception;

	ExprNode[] asArray();

	void setTable(SqlTable sqlTable);

	SqlTable getTable();

	String getAlias3();

	String getAlias4();

	String getLookupName();

	/*
	 * The clauses that the node this one belongs to is used in.
	 */
	ExprNode getParentNode();

	boolean parentHasLock();

	boolean parentIsHidden();

	boolean parentIsGrouped();

	boolean parentIsSorted();

	boolean parentIsDistinct();

	boolean parentIsOrdered();

	boolean parentIsAggregated();

	boolean parentIsResolved();

	void acceptVisitor(JoinRowIndex index);

	void clearValue(Object obj);

	void setValueObject(Value newValue);

	Value getEvaluated();

	void resolveParameter(ExecutionContext execContext) throws Exception;

	Value evaluateRow(ValueList row) throws Exception;

	Value getRowValue(ValueList row) throws Exception;

	void setColumnIndex(int index);

	int getColumnIndex();

	void setDataIndex(int index);

	int getDataIndex();

	void setColumnInfo(int index, ColumnInfo sourceInfo);

	void setFlag(boolean pseudoColumn);

	int count();

	ItemList3 getItem();
}
