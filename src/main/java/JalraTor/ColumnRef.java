/*
 * Declares the contract for a column reference used in query planning and evaluation: it ties an
 * alias and SQL expression to a SqlTable, carries position indices, and produces Values from a
 * ValueList row. Implementations can be copied, derived for another table with an ItemList3,
 * merged with other references, and linked into an ExprNode tree. A set of boolean queries reports
 * how the reference is bound, such as aliased, optional, required or excluded, and whether it sits
 * in a where or join node.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlExpression;
import cdata.sql.SqlTable;

public interface ColumnRef extends ChannelAccess {

	SqlTable getTable();

	void setTable(SqlTable table);

	String getAlias();

	SqlExpression getExpression();

	SqlExpression getBaseExpression();

    boolean isSpecial();

	void setIndex(int col);

	int getIndex();

	void setColumnInfo(int col, ColumnInfo info);

	void setExpressionNode( ExprNode presented );

	void merge(ColumnRef hrzNdx) throws Exception;

	void cleanup( boolean contained_in_structural_view );

	ColumnRef copy() throws Exception;

	ColumnRef derive(int tbl, ItemList3 gen3) throws Exception;

	int getOperation();


	ItemList3 getItems();

	StringBuilder appendTo(StringBuilder sb) throws Exception;


	/**
	 * A copy placed at the position of the given group.
	 */
	ColumnRef withIndex(int newPosition, ItemList3 newItem) throws Exception;

	void mergeFrom(ColumnRef node) throws Exception;

	void prepare() throws Exception;

	boolean isDistinct();

	boolean hasExpression();

	SqlExpression getOrderClause();

	SqlExpression getWhereClause();

	void addChild(ExprNode node);

	void linkChildren(ChannelAccess first, ChannelAccess second);

	boolean isSameAs(ExprNode other, ExecutionContext execContext) throws Exception;

	ExprNode[] asArray();

	String getAlias3();

	String getAlias4();

	ExprNode getParentNode();

	/*
	 * How the reference is bound to the columns of its table's rows.
	 */
	boolean isAliased();

	String getColumnAlias();

	boolean isOptional();

	boolean isRequired();

	boolean isExcluded();

	boolean isBound();

	boolean isTableAgnostic();

	boolean isWhereNode();

	boolean isJoinNode();

	void acceptVisitor(JoinRowIndex index);

	void clearValue(Object obj);

	void setValueObject(Value newValue);

	Value getEvaluated();

	void resolveParameter(ExecutionContext execContext) throws Exception;

	Value evaluateRow(ValueList row) throws Exception;

	Value getRowValue(ValueList row) throws Exception;

	/**
	 * setColumnIndex and getColumnIndex are a separate pair from setIndex and getIndex; nothing in
	 * the interface ties the two indices together.
	 */
	void setColumnIndex(int index);

	int getColumnIndex();

	int getDataIndex();

	void setFlag(boolean pseudoColumn);

	int count();

	ItemList3 getItem();
}
