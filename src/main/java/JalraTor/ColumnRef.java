package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlExpression;
import cdata.sql.SqlTable;

/**
 * A column reference bound to a table, with an expression, an index and per-column info.
 */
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

	/**
	 * Combines another reference into this one.
	 */
	void merge(ColumnRef hrzNdx) throws Exception;

	void cleanup( boolean contained_in_structural_view );

	ColumnRef copy() throws Exception;

	/**
	 * Builds a new reference for table index tbl from gen3.
	 */
	ColumnRef derive(int tbl, ItemList3 gen3) throws Exception;

	int getOperation();


	ItemList3 getItems();

	StringBuilder appendTo(StringBuilder sb) throws Exception;


}
