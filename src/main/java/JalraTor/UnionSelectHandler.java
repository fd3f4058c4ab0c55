/*
 * Adapts the generic query resolver to a UNION statement, exposing the combined result as one
 * wildcard column over the first resolved table. Both sides must have equal column counts.
 * Grouping, HAVING and joins are left unresolved, while ORDER BY, LIMIT and OFFSET come from the
 * union statement itself. resolveColumns stores the wildcard column that selectColumns later
 * returns.
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.Iterator;

public class UnionSelectHandler
extends QueryResolver
{

	private SqlColumn wildcardColumn;

	UnionSelectHandler(ExecutionContext queryContext, QueryContext dataAccess, SqlStatement sqlStatement, BaseResolver<ExecutionContext> otherModelContext)
	{
		super(queryContext, dataAccess, sqlStatement, otherModelContext);
	}

	@Override
	protected void resolveColumns(SqlCollection<SqlColumn> columns, ArrayList<SqlTable> tables) throws Exception
	{
		SqlSelectUnionStatement sus = (SqlSelectUnionStatement)getStatement();
		SqlCollection leftColumns = sus.getLeft().getColumns();
		SqlCollection rightColumns = sus.getRight().getColumns();

		// A null column list on either side skips this check; e.g. 3 left columns against 2 right
		// columns throws.
		if ((leftColumns != null) && (rightColumns != null) && (leftColumns.size() != rightColumns.size())) {
			throw new Exception("Queries combined using a UNION operator must have an equal number of expressions in their target lists");
		}

		// tables must hold at least one entry, or get(0) throws IndexOutOfBoundsException.
		SqlTable table = tables.get(0);

		SqlColumn wildcardCol = new SqlWildcardColumn(table);
		// Stored so selectColumns hands back this same table-bound instance.
		wildcardColumn = wildcardCol;
		// Expands the wildcard at ordinal 0 into column references and binds each one to its
		// table.
		Iterator iterator = resolveOrdinalColumns(new QueryResolver.WildcardExpr(0, wildcardCol.getColumnName(), table), null, null, false, tables).iterator();
		while (iterator.hasNext())
			resolveColumnTables((ColumnRef)iterator.next(), tables);
	}

	@Override
	protected SqlTable findTableFor(SqlStatement statement)
	{
		SqlTable table = super.findTableFor(statement);
		if (table != null) {
			return table;
		}

		SqlSelectUnionStatement sus = (SqlSelectUnionStatement)statement;

		// Used only when the base lookup finds no table.
		table = sus.getRight().getTable();
		return table; } 
	@Override
	protected SqlCollection<SqlExpression> selectGroupBy(SqlStatement statement) throws Exception { return null; } 
	@Override
	protected SqlCollection<SqlOrderSpec> selectOrderBy(SqlStatement statement) throws Exception { SqlSelectUnionStatement sus = (SqlSelectUnionStatement)statement;
	return sus.getOrderBy();
	}

	@Override
	protected void resolveHaving(SqlStatement statement, ArrayList<SqlTable> tables) throws Exception
	{
	}

	@Override
	protected SqlCollection<SqlColumn> selectColumns(SqlStatement statement) throws Exception
	{
		SqlCollection list = new SqlCollection();
		// With no stored column, a wildcard not bound to any table is created and kept.
		if (wildcardColumn == null)
			wildcardColumn = new SqlWildcardColumn();
		list.add(wildcardColumn);
		return list;
	}

	@Override
	protected SqlTable resolveTableJoins(SqlStatement statement, SqlTable table)
	{
		// Joins are not resolved; the table passes through unchanged.
		return table;
	}

	@Override
	protected void resolveJoinTables(ArrayList<SqlTable> tables)
	{
	}

	@Override
	protected void applyPaging(SqlStatement statement, ResultHandler queryBuilder) throws Exception
	{
		SqlSelectUnionStatement sus = (SqlSelectUnionStatement)statement;
		// Limit and offset apply to the combined result and are read from the union statement.
		queryBuilder.setLimit(sus.getLimit());
		queryBuilder.setOffset(sus.getOffset());
	}
}
