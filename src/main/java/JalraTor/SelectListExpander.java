/*
 * Rewrites a single SELECT whose select list holds items not bound to a table into two nested
 * queries. An inner query q1 fetches, for each original column, either a clone of it or the
 * columns its expression references, and is wrapped as an aliased subquery. An outer query q0
 * selects the table-free column items over that subquery. If q1 would get no columns, the defaults
 * of the first source table found are added and a warning is traced. Returns null when there are
 * no such items or the statement is a union.
 */
package JalraTor;

import cdata.sql.OperationRank;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlTable;

import java.util.HashSet;
import java.util.List;

class SelectListExpander extends QueryRewriter {

	public SelectListExpander(ExpressionContext ctx) {
		super(ctx);
	}

	@Override
	protected SqlQueryStatement rewriteQuery(ExpressionContext ctx, QueryRequest qr) throws Exception {

		List<Object> noTableExprs = ctx.getOperations(OperationRank.NoTableSelectListItem);

		if (noTableExprs == null || noTableExprs.size() == 0)
			return null;

		// Union statements are not handled here.
		if (ctx.getStatement4() instanceof SqlSelectUnionStatement)
		{
		  return null;
		}
		
		boolean isMockQuery = false;
		
		// Collect the columns referenced by each SELECT list expression.
		QueryRewriter.ExpressionColumns perExprColumns = collectColumnRefs(ctx, noTableExprs);

		// Fetch columns.
		SqlCollection<SqlColumn> fetchableCols = ctx.getStatement4().getColumns();

		// Clone the statement for q1.
		SqlSelectStatement clonedStatement = (SqlSelectStatement)ctx.getStatement4().clone();

		// Build up the shared column set (union of fetchable and non-representable
		// pieces), which is used to construct q1.
		SqlCollection<SqlColumn> q1ColSet = new SqlCollection<>();
		SqlCollection<SqlColumn> nonRepresentableCols = new SqlCollection<>();

		// A column whose lookup returns null is cloned into q1; otherwise its referenced columns
		// are added, and an empty reference list adds nothing, which is how q1 can end up empty.
		for (SqlColumn sc : fetchableCols) {

			SqlCollection<SqlColumn> exprCols = perExprColumns.get(sc);
			if (exprCols == null) {
				q1ColSet.add((SqlColumn)sc.clone());
			}
			else {
				// Columns other than the fetched one itself are also kept as non-representable.
				for (SqlColumn col : exprCols) {
					// Compared by reference: the fetched column itself goes into q1 but not into
					// the extra columns.
					if (col != sc)
						nonRepresentableCols.add(col);
					q1ColSet.add(col);
				}
			}
		}
		
		// An empty column set means the query is mocked.
		isMockQuery = (q1ColSet.size() == 0);

		// q1 fetches fully, and wrapping it under a fresh alias gives q0 a derived table whose
		// columns seed q0's list.
		AliasedSelectStatement q1 = new AliasedSelectStatement(clonedStatement, true, AliasedSelectStatement.FetchMode.Full);
		q1.setColumns(q1ColSet);					// Replace with complete expression set.
		SqlSelectStatement wrapped = wrapAsSubQuery(q1, nextAlias("mq1234567890"), null);

		SqlCollection<SqlColumn> q0ColSet = wrapped.getColumns();			// Build q0 column set.
		
		//Empty select list
		if(isMockQuery){
			TraceListener trc = Logging.tracerFor(qr);
			trc.traceMessageLevel("Mocking with nested query having an empty SELECT list.", TraceLevel.WARNING);
		      
			// q0's inherited columns are emptied, so only the select-list columns added below
			// remain.
			q0ColSet.clear();
			
			SqlTable fromClause = findSourceTable(q1.getTables());
			if(fromClause != null){
				SqlCollection<SqlColumn> defaultColumns = DefaultResultHandler.defaultColumns(ctx.getConnection(), fromClause); //select column references injected here
				q1ColSet.addAll(defaultColumns);
				
				// The trace text is built only when tracing is active and default columns were
				// found.
				if(!(trc instanceof NoOpListener) && defaultColumns != null && defaultColumns.size() > 0){
					SqlBuilder sb = SqlBuilder.createBuilder();
					StringBuilder sbTrc = new StringBuilder("Empty SELECT list is expanded implicitly with:\"\n");
					
					for(SqlColumn col : defaultColumns){
						sbTrc.append("\t\tSqlColumn: ").append(sb.buildExpr(col));
						sbTrc.append("\n");
					}
					
					trc.traceMessageLevel(sbTrc.toString(), TraceLevel.WARNING);
				}	
			}	
		}
		
		// Add each referenced column to the q0 column set once.
		HashSet<SqlColumn> added = new HashSet<>();
		// Only SqlColumn items are added, in first-seen order; the HashSet drops duplicates by
		// equals and hashCode.
		for (Object obj : noTableExprs) {
			if (obj instanceof SqlColumn) {
				if (!added.contains(obj)) {
					q0ColSet.add((SqlColumn)obj);
					added.add((SqlColumn)obj);
				}
			}
		}
	
		// Build q0 on top of the wrapped q1.
		AliasedSelectStatement q0 = new AliasedSelectStatement(wrapped, false, AliasedSelectStatement.FetchMode.None);
		// Non-representable columns go to q0 as extra columns rather than into its select list.
		q0.getExtraColumns().addAll(nonRepresentableCols);
		return q0;
	}
	
	/**
	 * Depth-first search for a table that can supply default columns, skipping function-valued and
	 * pseudo tables. A source table returns itself. A joined table that is not a nested query is
	 * returned as is; otherwise its join partner is searched. A nested join is searched last.
	 */
	private static SqlTable findSourceTable(SqlTable basetable) {
	    
	    if (basetable != null && !basetable.isFunctionValueTable() && !basetable.isPseudoTable()) {
	          if (basetable.isSourceTable()) {
	                return basetable;
	          }    
	          if (basetable.hasJoin()) {
	                if (!basetable.isNestedQueryTable()) {
	                      return basetable;
	                }
	                SqlTable jt = basetable.getJoin().getTable();
	                SqlTable ft = findSourceTable(jt);
	                if (ft != null)
	                      return ft;
	          }
	          if (basetable.isNestedJoinTable()) {
	                SqlTable nj = basetable.getNestedJoin();
	                SqlTable st = findSourceTable(nj);
	                if (st != null)
	                      return st;
	          }
	    }
	          
	    return null;
	}
	
	  /**
	   * Returns the first table, in list order, that yields a source; returns null for a null list
	   * or when none matches.
	   */
	  private static SqlTable findSourceTable(SqlCollection<SqlTable> tables) {
	    if (tables == null)
	      return null;

	    for (SqlTable t : tables) {
	      SqlTable st = findSourceTable(t);
	      if (st != null) {
	        return st;
	      }
	    }

	    return null;
	  }

	/**
	 * Maps each fetched column to the columns collectColumns finds for it among the table-free
	 * items, so every fetched column gets an entry, possibly empty.
	 */
	private QueryRewriter.ExpressionColumns collectColumnRefs(ExpressionContext ctx, List<Object> noTableExprs) throws Exception {
		SqlCollection<SqlColumn> fetchableCols = ctx.getStatement4().getColumns();
		QueryRewriter.ExpressionColumns perExprColumns = new QueryRewriter.ExpressionColumns();

		for (SqlColumn sc : fetchableCols) {
			SqlCollection<SqlColumn> cols = new SqlCollection<>();

			collectColumns(sc, noTableExprs, cols, ctx, true);

			perExprColumns.put(sc, cols);
		}

		return perExprColumns;
	}
}
