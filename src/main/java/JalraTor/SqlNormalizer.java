/*
 * Flattens SELECT statements that read from nested queries, merging the inner query's table,
 * columns, filters, grouping, ordering and paging into the outer query. visit recurses into both
 * sides of unions and hands nested queries to NestedQueryVisitor. It then merges a nested FROM
 * table and any qualifying nested tables joined to it. checkNormalizable decides whether a merge
 * is allowed and throws if not. rewriteNestedTable folds one inner query into a SelectParts
 * holder, which visit writes back onto the statement at the end. A failure on the FROM table
 * propagates, while failures on joined tables are added to errors and skipped.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.List;

final class SqlNormalizer extends MetadataVisitor {
	public SqlNormalizer(MetadataVisitor parent, List<Exception> parentErrors) {
		super(parent, parentErrors);
	}

	@Override
	public void visit(SqlStatement node, IDataMetadata metadata)
			throws Exception {
		// Only query statements are rewritten; every other statement kind returns unchanged.
		if(!(node instanceof SqlQueryStatement)) {
			return;
		}
		
		// A union has no table of its own to merge, so each side is visited as an independent
		// statement.
		if(node instanceof SqlSelectUnionStatement) {
			visit(((SqlSelectUnionStatement)node).getLeft(), metadata);
			visit(((SqlSelectUnionStatement)node).getRight(), metadata);
			return;
		}

		// Rewrite nested queries
		SqlQueryStatement query = (SqlQueryStatement)node;
		// Nested queries are visited before this level's table is merged.
		query.accept(new NestedQueryVisitor(this, errors, metadata));

		SqlTable table = query.getTable();
		// Statements without a table, or whose table carries a PIVOT, are left as they are.
		if(null == table)
			return;
		
		if(null != table.getPivot())
			return;

		// SelectParts holds the statement's current clauses. Each rewriteNestedTable call replaces
		// entries in them and appends to them, and the final values are written back at the end of
		// visit.
		SelectParts selectParts = SelectParts.fromStatement((SqlSelectStatement)query);

		// A nested FROM table is checked without a try, so a query that cannot be normalized
		// aborts the whole visit here.
		if(table.isNestedQueryTable()) {
			checkNormalizable(query, table.getQuery());

			// An inner query without a FROM table gets a placeholder table, so rewriteNestedTable
			// can still read catalog, schema and name from it.
			if(null == table.getQuery().getTable()) {
				table.getQuery().setTable(SqlTable.createBuilder("NO_TABLE_QUERY_TABLE").build());
			}

			SqlTable newTable = rewriteNestedTable(selectParts, table.getQuery(), table.getAlias());
			// Joins hanging off the nested FROM table are reattached to the merged table. aliaser2
			// is built over the original nested query under its alias, so join conditions that
			// refer to that alias can be remapped onto inner expressions.
			if(table.hasJoin()) {
				SqlTable originalTable = SqlTable.createNestedQueryBuilder(table.getQuery()).setAlias(table.getAlias()).build();
				AliasTableMapper aliaser2 = new AliasTableMapper(originalTable);
				table = ExpressionRewriter.addJoin(
					newTable,
					table.getJoin().getTable(),
					table.getJoin().getJoinType(),
					table.getJoin().hasOuter(),
					table.getJoin().isEach(),
					table.getJoin().getCondition());

				SqlTable tempTable = table;
				SqlJoin join;
				// Walks the join chain from the root, swapping each join for one with a rewritten
				// condition. replaceJoin returns the updated root, so table is reassigned on every
				// step.
				while(tempTable.hasJoin()) {
					join = tempTable.getJoin();
					SqlConditionNode condition = (SqlConditionNode)ExpressionRewriter.rewriteExpression(join.getCondition(), null, aliaser2);
					table = ExpressionRewriter.replaceJoin(table, join, new SqlJoin(join.getJoinType(), join.getTable(), condition, join.isEach(), join.hasOuter()));
					tempTable = join.getTable();
				}
			} else {
				table = newTable;
			}
		}
		
		// The second pass covers joined tables. Only nested queries that have no joins and no
		// WHERE are merged in place; every other joined table is skipped.
		SqlTable currentTable = table;
		
		while(currentTable.hasJoin()) {
			SqlJoin join = currentTable.getJoin();
			SqlTable joinedTable = join.getTable();
			currentTable = joinedTable;
			if(!currentTable.isNestedQueryTable() ||
				join.getTable().getQuery().isJoinQuery() ||
				join.getTable().getQuery().getCriteria() != null)
				continue;

			// A joined nested table that fails the check is recorded and left nested, and the
			// remaining joins are still tried.
			try {
				checkNormalizable(query, join.getTable().getQuery());
			} catch(Exception e) {
				errors.add(e);
				continue;
			}

			SqlTable newTable = rewriteNestedTable(selectParts, currentTable.getQuery(), join.getTable().getAlias());
			// Any joins that follow the nested table are carried onto the merged table, so the
			// rest of the chain is kept.
			if(currentTable.hasJoin()) {
				newTable = ExpressionRewriter.addJoin(
					newTable,
					currentTable.getJoin().getTable(),
					currentTable.getJoin().getJoinType(),
					currentTable.getJoin().hasOuter(),
					currentTable.getJoin().isEach(),
					currentTable.getJoin().getCondition());
			}
			// The ON condition is remapped through the nested query's alias before the join is
			// replaced in the chain.
			SqlConditionNode condition = (SqlConditionNode)ExpressionRewriter.rewriteExpression(join.getCondition(), null, new AliasTableMapper(SqlTable.createNestedQueryBuilder(currentTable.getQuery()).setAlias(currentTable.getAlias()).build()));
			table = ExpressionRewriter.replaceJoin(table, join, new SqlJoin(join.getJoinType(), newTable, condition, join.isEach(), join.hasOuter())); 
		}

		// Writes every clause held in selectParts back onto the statement. The group by keeps the
		// statement's existing each-group-by setting.
		query.setTable(table);
		query.setColumns(selectParts.columns);
		((SqlSelectStatement)query).setHavingClause(selectParts.havingClause);
		query.setCriteria(selectParts.criteria);
		query.setOrderBy(selectParts.orderBy);
		((SqlSelectStatement)query).setGroupByClause(selectParts.groupByClause, query.getEachGroupBy());
		query.setLimitExpr(selectParts.limitExpr);
		query.setOffsetExpr(selectParts.offsetExpr);
	}

	/**
	 * Folds nestedQuery, known to the outer query as nestedQueryAlias, into selectParts and
	 * returns the table that takes its place.
	 */
	private SqlTable rewriteNestedTable(SelectParts selectParts, SqlQueryStatement nestedQuery, String nestedQueryAlias) throws Exception {
		// When the inner query aggregates, the outer WHERE is ANDed into HAVING. For example,
		// outer WHERE c > 1 over inner SELECT COUNT(*) AS c becomes HAVING c > 1 after remapping.
		if(SqlQueryChecks.anyColumnAggregated(nestedQuery.getColumns())) {
			selectParts.havingClause = (SqlConditionNode)ExpressionRewriter.combineAnd(selectParts.havingClause, selectParts.criteria);
			selectParts.criteria = null;
		}
		int columnCount = selectParts.columns.size();

		SqlTable nestedTable = SqlTable.createNestedQueryBuilder(nestedQuery).setAlias(nestedQueryAlias).build();
		AliasTableMapper aliaser = new AliasTableMapper(nestedTable);
		for(int i=0; i < columnCount; i++) {
			SqlColumn column = selectParts.columns.get(i);
			// Only columns that are unqualified or qualified by the nested alias (compared
			// ignoring case) are remapped. Wildcards and columns of other tables stay unchanged.
			if(!(column instanceof SqlWildcardColumn) && (column.getTable() == null || StringUtils3.equalsIgnoreCase(column.getTable().getAlias(), nestedQueryAlias))) {
				SqlColumn newColumn = (SqlColumn)ExpressionRewriter.rewriteExpression(column, null, aliaser);
				selectParts.columns.set(i, newColumn);
			}
		}

		// aliaser remaps outer references made through the alias, and columnReplacer rewrites the
		// inner query's own clauses.
		ColumnRewriter columnReplacer = new ColumnRewriter(SqlTable.createNestedQueryBuilder(nestedQuery).setAlias(nestedQueryAlias).build());

		selectParts.criteria = (SqlConditionNode)ExpressionRewriter.rewriteExpression(selectParts.criteria, null, aliaser);
		// The inner WHERE is ANDed after the outer one. For example, outer x > 1 over inner y = 2
		// becomes the remapped x > 1 AND y = 2.
		selectParts.criteria = (SqlConditionNode)ExpressionRewriter.combineAnd(selectParts.criteria, ExpressionRewriter.rewriteExpression(nestedQuery.getCriteria(), null, columnReplacer));
		selectParts.havingClause = (SqlConditionNode)ExpressionRewriter.rewriteExpression(selectParts.havingClause, null, aliaser);
		selectParts.havingClause = (SqlConditionNode)ExpressionRewriter.combineAnd(selectParts.havingClause, ExpressionRewriter.rewriteExpression(((SqlSelectStatement)nestedQuery).getHavingClause(), null, columnReplacer));
		
		// Outer ORDER BY column entries are remapped. A changed entry that carries an alias is
		// rebuilt through ColumnBuilder with that alias and distinct off before it becomes the new
		// sort key.
		for(int i=0; i < selectParts.orderBy.size(); i++) {
			SqlOrderSpec order = selectParts.orderBy.get(i);
			SqlExpression expr = order.getExpr();
			if(expr instanceof SqlGeneralColumn) {
				SqlColumn replacement = (SqlColumn)ExpressionRewriter.rewriteExpression(expr, null, aliaser);
				if(replacement != expr) {
					if(replacement.hasAlias()) {
						replacement = (SqlColumn)new ColumnBuilder().withExpression(replacement).withAliasAndDistinct(replacement.getAlias(), false).build();
					}
					SqlOrderSpec newOrderSpec = new SqlOrderSpec(replacement, order.getOrder(), order.isNullsFirst(), order.hasNulls());
					selectParts.orderBy.set(i, newOrderSpec);
				}
			}
		}
		// Inner ORDER BY entries are appended after the outer ones. checkNormalizable rejects the
		// case where both levels order, so at most one level contributes here.
		for(int i=0; i < nestedQuery.getOrderBy().size(); i++) {
			SqlOrderSpec order = nestedQuery.getOrderBy().get(i);
			SqlExpression replacement = ExpressionRewriter.rewriteExpression(order.getExpr(), null, columnReplacer);
			if(replacement != order.getExpr()) {
				order = new SqlOrderSpec(replacement, order.getOrder(), order.isNullsFirst(), order.hasNulls());
			}
			selectParts.orderBy.add(order);
		}
		for(int i=0; i < selectParts.groupByClause.size(); i++) {
			SqlExpression originalGroupBy = selectParts.groupByClause.get(i);
			SqlExpression replacement = ExpressionRewriter.rewriteExpression(originalGroupBy, null, aliaser);
			if(replacement != originalGroupBy) {
				if(replacement instanceof SqlColumn && ((SqlColumn)replacement).hasAlias()) {
					selectParts.groupByClause.set(i, new ColumnBuilder().withExpression(replacement).withAliasAndDistinct(((SqlColumn)replacement).getAlias(), false).build());
				} else {
					selectParts.groupByClause.set(i, replacement);
				}
			}
		}
		// Inner GROUP BY expressions are appended after the remapped outer ones.
		for(SqlExpression nestedGroupBy : nestedQuery.getGroupBy()) {
			selectParts.groupByClause.add(ExpressionRewriter.rewriteExpression(nestedGroupBy, null, columnReplacer));
		}
		// Inner LIMIT and OFFSET replace the outer values. checkNormalizable rejects the case
		// where both levels page.
		if(null != nestedQuery.getLimitExpr()) {
			selectParts.limitExpr = nestedQuery.getLimitExpr();
		}
		if(null != nestedQuery.getOffsetExpr()) {
			selectParts.offsetExpr = nestedQuery.getOffsetExpr();
		}
		
		// An inner table with joins is returned as is, join chain included. Otherwise a copy of
		// the inner table is built under the outer alias with its join cleared, so outer
		// references through that alias still resolve.
		if(nestedQuery.getJoins().size() > 0) {
			return nestedQuery.getTable();
		} else {
			return SqlTable.createBuilder(nestedQuery.getTable().getCatalog(), nestedQuery.getTable().getSchema(), nestedQuery.getTable().getName())
				.setAlias(nestedQueryAlias)
				.setJoin(null)
				.setNestedJoin(nestedQuery.getTable().getNestedJoin())
				.setQuery(nestedQuery.getTable().getQuery())
				.setTableValueFunction(nestedQuery.getTable().getTableValueFunction())
				.setCrossApply(nestedQuery.getTable().getCrossApply())
				.setPivot(nestedQuery.getTable().getPivot())
				.build();
		}
	}

	/**
	 * Mutable holder for the outer statement's clauses while nested tables are merged into it.
	 */
	static class SelectParts {
		public SqlCollection<SqlColumn> columns;
		public SqlConditionNode criteria;
		public SqlConditionNode havingClause;
		public SqlCollection<SqlExpression> groupByClause;
		public SqlCollection<SqlOrderSpec> orderBy;
		public SqlExpression limitExpr;
		public SqlExpression offsetExpr;
		
		public static SelectParts fromStatement(SqlSelectStatement query) {
			SelectParts parts = new SelectParts();
			parts.columns = query.getColumns();
			parts.groupByClause = query.getGroupBy();
			parts.orderBy = query.getOrderBy();
			parts.criteria = query.getCriteria();
			parts.havingClause = query.getHavingClause();
			parts.limitExpr = query.getLimitExpr();
			parts.offsetExpr = query.getOffsetExpr();
			return parts;
		}
	}

	/**
	 * Refuses the merge in any of these cases: the inner query has a subquery column; inner
	 * columns refer to inner aliases while the outer query groups; inner paging meets an outer
	 * join or outer aggregation; or the outer query has joins and the inner query has WHERE or
	 * HAVING.
	 */
	private static boolean isMergeable(SqlQueryStatement outerStatement, SqlQueryStatement query, boolean outerNotAggregated) {
		boolean hasSubQueryColumn = false;
		for(SqlColumn column : ((SqlSelectStatement)query).getColumns()) {
			if(column instanceof SqlSubQueryColumn) {
				hasSubQueryColumn = true;
				break;
			}
		}
		// Inner columns that reference an inner column alias cannot be merged when the outer query has a group by.
		boolean referencesInnerAlias = hasAliasedReference(((SqlSelectStatement)query).getColumns()) && outerStatement.getGroupBy().size() > 0;
		boolean hasTopOrLimit = ((SqlSelectStatement)query).getLimitExpr() != null || ((SqlSelectStatement)query).getOffsetExpr() != null;
		// Inner paging blocks the merge only when the outer query joins or aggregates. For
		// example, inner LIMIT 10 under a plain unjoined outer SELECT is allowed.
		if(hasTopOrLimit && (outerStatement.isJoinQuery() || !outerNotAggregated)) {
			hasTopOrLimit = true;
		} else {
			hasTopOrLimit = false;
		}
		return (outerStatement.getJoins().size() == 0 || (((SqlSelectStatement)query).getCriteria() == null && ((SqlSelectStatement)query).getHavingClause() == null)) &&
			   !hasTopOrLimit && !hasSubQueryColumn && !referencesInnerAlias;
	}

	/**
	 * Determine if any of the columns are OVER columns.
	 */
	private static boolean hasOverClause(SqlCollection<SqlColumn> columns) {
		for(SqlColumn column : columns) {
			if(column instanceof SqlFormulaColumn && ((SqlFormulaColumn)column).getOverClause() != null) {
				return true;
			}
		}
		
		return false;
	}

	private static void checkNormalizable(SqlQueryStatement query, SqlQueryStatement nestedQuery) throws Exception {
		// Determine if the query is one that we can normalize
		
		boolean nestedIsSelect = nestedQuery instanceof SqlSelectStatement;
		// The outer WHERE passes only when it is absent or an EXISTS condition; this feeds the
		// inline-view and join tests below.
		boolean outerMetDataFilters = query.getCriteria() == null || query.getCriteria() instanceof SqlConditionExists;
		boolean nestedZeroJoins = 0 == nestedQuery.getJoins().size();
		boolean outerNoJoins = !query.getTable().hasJoin();
		boolean oneSideWithoutJoins = nestedZeroJoins || outerNoJoins;
		boolean outerNotAggregated = !SqlQueryChecks.anyColumnAggregated(query.getColumns()) && 0 == query.getGroupBy().size();
		boolean innerNotAgreggated = !SqlQueryChecks.anyColumnAggregated(nestedQuery.getColumns()) && 0 == nestedQuery.getGroupBy().size();
		boolean noOverClauses = !hasOverClause(nestedQuery.getColumns());
		boolean cteTables = nestedQuery.getWithClause() != null && nestedQuery.getWithClause().size() > 0;

		// Holds when the inner query is not SELECT *, or when it is a single-column SELECT *
		// without joins.
		boolean wildcardAcceptable =
			!(nestedQuery.isAsteriskQuery() &&
			(!nestedQuery.isAsteriskQuery() ||
			nestedQuery.isJoinQuery() ||
			nestedQuery.getColumns().size() != 1));

		boolean topXLimitOffsetExist = false;
		boolean innerIsSelect = true;
		boolean validJoin = false;
		boolean inlineView = true;
		boolean innerDistinct = nestedQuery.isDistinct();

		// Paging blocks the merge only when both levels have a LIMIT or OFFSET.
		topXLimitOffsetExist = (
			(query.getOffsetExpr() != null || query.getLimitExpr() != null) &&
			(nestedQuery.getOffsetExpr() != null || nestedQuery.getLimitExpr() != null)
		);

		// A tableless inner query is accepted only under a plain outer query: no joins, no
		// aggregation, and a WHERE that is absent or EXISTS.
		inlineView = (nestedQuery.getTable() != null) || (outerNoJoins && outerNotAggregated && outerMetDataFilters);

		if(nestedQuery instanceof SqlSelectStatement) {
			// An inner select over more than one table is rejected.
			innerIsSelect = ((SqlSelectStatement)nestedQuery).getTables().size() <= 1;
		}

		// If both levels aggregate, validJoin stays false. An aggregating outer query over a plain
		// inner one is allowed. A plain outer query over an aggregating inner one also needs no
		// outer joins and a WHERE that is absent or EXISTS.
		if(outerNotAggregated && innerNotAgreggated) {
			validJoin = true;
		} else if(outerNotAggregated) {
			validJoin = outerNoJoins && outerMetDataFilters;
		} else if(innerNotAgreggated) {
			validJoin = true;
		}
				
		boolean hasOrderByInOuter = (query.getOrderBy() != null && query.getOrderBy().size() != 0);
		boolean hasOrderByInInner = (nestedQuery.getOrderBy() != null && nestedQuery.getOrderBy().size() != 0);
				
		// Both levels ordering is rejected, since rewriteNestedTable would concatenate the two
		// ORDER BY lists.
		boolean orderAcceptable = !(hasOrderByInOuter && hasOrderByInInner);

		boolean canNormalize = !(nestedQuery instanceof SqlSelectUnionStatement) &&
			isMergeable(query, nestedQuery, outerNotAggregated) &&
			nestedIsSelect &&
			oneSideWithoutJoins &&
			validJoin &&
			!topXLimitOffsetExist &&
			innerIsSelect &&
			!innerDistinct &&
			wildcardAcceptable &&
			inlineView &&
			noOverClauses &&
			orderAcceptable &&
			!cteTables;

		// Failing throws rather than returning false, so visit can either propagate the error or
		// collect it.
		if(!canNormalize) {
			throw ErrorFactory4.createException("Normalization No Support Exception",
					"Normalization is not supported for the SQL statement '{0}'.",
					new Object[] { query.toString() }
					);
		}
	}

	/**
	 * Gathers the aliases of the inner columns, then reports whether any inner column expression
	 * refers to one of them.
	 */
	private static boolean hasAliasedReference(SqlCollection<SqlColumn> innerColumns) {
		ArrayList<String> innerAliases = new ArrayList<String>();
		for(SqlColumn column : innerColumns) {
			if(column.hasAlias()) {
				innerAliases.add(column.getAlias());
			}
		}
		
		// Check Columns						
		for(SqlColumn column : innerColumns) {
			if(referencesAlias(innerAliases, column)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Recurses through formula parameters and through both sides of conditions and criteria.
	 * General columns are compared against innerAliases ignoring case, and any other expression
	 * kind counts as no reference.
	 */
	private static boolean referencesAlias(ArrayList<String> innerAliases, SqlExpression expr) {
		if(expr instanceof SqlFormulaColumn) {
			for(SqlExpression param : ((SqlFormulaColumn)expr).getParameters()) {
				if(referencesAlias(innerAliases, param)) {
					return true;
				}
			}
		} else if(expr instanceof SqlCondition) {
			if(referencesAlias(innerAliases, ((SqlCondition)expr).getLeft())) {
				return true;
			} else if(referencesAlias(innerAliases, ((SqlCondition)expr).getRight())) {
				return true;
			} 
		} else if(expr instanceof SqlCriteria) {
			if(referencesAlias(innerAliases, ((SqlCriteria)expr).getLeft())) {
				return true;
			} else if(referencesAlias(innerAliases, ((SqlCriteria)expr).getRight())) {
				return true;
			} 
		} else if(expr instanceof SqlGeneralColumn) {
			SqlGeneralColumn column = (SqlGeneralColumn)expr;
			if(column.hasAlias()) {
				return false;
			}
			for(String innerAlias : innerAliases) {
				if(StringUtils3.equalsIgnoreCase(innerAlias, column.getAlias())) {
					return true;
				}
			}
		}

		return false;
	}
}
