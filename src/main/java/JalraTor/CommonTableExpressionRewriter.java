/*
 * Expands common table expressions in parsed SELECT and UNION statements by turning each reference
 * to a CTE name into a table that carries the CTE's query as a subquery. modifyScoped records the
 * WITH clause's definitions in a shared case-insensitive map and removes the clause before the
 * base walker visits the statement. modifyTable then swaps in rewritten queries, and modifyColumn
 * rebuilds the tables of columns qualified by a CTE name. Rewritten queries are cached per name,
 * and a rewrite in progress is tracked so that a CTE referring to itself is detected and flagged
 * instead of being expanded again.
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.Hashtable;

class CommonTableExpressionRewriter extends SqlModifier {

	/**
	 * Definitions keyed by lower-cased name; stays null until the first WITH clause is seen, and a
	 * later definition with the same name replaces an earlier one.
	 */
	private Hashtable<String, SqlCommonTableExpression> commonTableExpressions = null;
	/**
	 * Cache of each CTE's rewritten query by lower-cased name, so every later reference reuses the
	 * object built for the first one.
	 */
	private Hashtable<String, SqlQueryStatement> rewrittenQueries = new Hashtable<String, SqlQueryStatement>();
	/**
	 * A key is present only while that CTE's query is being rewritten; its value turns from 0 to 1
	 * when a self-reference is met during that rewrite.
	 */
	private Hashtable<String, Integer> recursionCounts = new Hashtable<String, Integer>();
	
	@Override
	protected boolean modifyScoped(SqlStatement statement) throws Exception {
		if ((statement instanceof SqlSelectStatement) || (statement instanceof SqlSelectUnionStatement)) {
			SqlCollection<SqlCommonTableExpression> cteList = statement.getWithClause();
			boolean hasWith = false;
			if (cteList != null) {
				registerCtes(cteList);
				statement.setWithClause(null);
				hasWith = true;
			}
			// Reports a change when the base walk changed something or a WITH clause was removed;
			// statements of other kinds are not walked at all and report no change.
			return super.modifyScoped(statement) || hasWith;
		}
		return false;
	}
	
	@Override
	protected SqlTable modifyTable(SqlTable table) throws Exception {
		table = super.modifyTable(table);
		SqlCommonTableExpression cte = findCte(table.getName());
		if (cte != null) {
			String cteNameKey = table.getName().toLowerCase();
			if (!recursionCounts.containsKey(cteNameKey)) {
				SqlQueryStatement rewrittenQuery = rewrittenQueries.get(cteNameKey);
				if (rewrittenQuery == null) {
					// Marking the name before rewriting is what sends a nested reference to the
					// same CTE into the else branch, rather than into another modifyQueryStatement
					// call on the same query.
					recursionCounts.put(cteNameKey, 0);
					rewrittenQuery = modifyQueryStatement(cte.getQuery());
					boolean recursive = recursionCounts.get(cteNameKey) > 0;
					recursionCounts.remove(cteNameKey);
					// For example, a CTE written as an anchor SELECT UNION a SELECT from itself
					// comes back as a union with its count set to 1, so it is wrapped with
					// recursive set to true.
					if (rewrittenQuery instanceof SqlSelectUnionStatement)
						rewrittenQuery = new CteUnionStatement((SqlSelectUnionStatement)rewrittenQuery, cte.getName(), recursive);
					rewrittenQueries.put(cteNameKey, rewrittenQuery);
				}
				table = rebuildTable(table, cte.getName(), rewrittenQuery);
			}
			else
				// the CTE refers to itself while it is being rewritten
				recursionCounts.put(cteNameKey, 1);
		}
		return table;
	}
	
	@Override
	protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
		if (column.getTable() == null)
			return column;
		String alias = column.getTable().getAlias();
		if (StringUtils2.isNullOrEmpty(alias))
			return column;
		SqlCommonTableExpression cte = findCte(alias);
		if (cte == null)
			return column;
		
		if (column instanceof SqlWildcardColumn)
		{
			SqlTable table = modifyTable(column.getTable());
			// Both branches first run the table through modifyTable, then rebuild it with the
			// CTE's query as declared in the WITH clause, not the cached rewritten one.
			return new SqlWildcardColumn(replaceWithCte(table, cte));			
		}
		else if ((column instanceof SqlGeneralColumn))
		{
			SqlTable table = modifyTable(column.getTable());
			return new SqlGeneralColumn(replaceWithCte(table, cte), 
				column.getColumnName(), column.getAlias(),
				column.getValueExpr(), column.hasAlias());			
		}
		// Other column kinds qualified by a CTE name are left to the base implementation.
		return super.modifyColumn(column);
	}
	
	private SqlQueryStatement modifyQueryStatement(SqlQueryStatement queryStatement) throws Exception {
		// Wraps a clone in a new parser and runs this same rewriter over it, so CTE references
		// inside the CTE's own query are expanded using the same shared maps.
		SqlParser parser = new SqlParser((SqlStatement)queryStatement.clone());
		modify(parser);
		return parser.getSelect();
	}
	
	private void registerCtes(SqlCollection<SqlCommonTableExpression> ctes) {
		if (commonTableExpressions == null)
			commonTableExpressions = new Hashtable<String, SqlCommonTableExpression>();
		for (SqlCommonTableExpression cte : ctes) {
			String nameKey = cte.getName().toLowerCase();
			commonTableExpressions.put(nameKey, cte);
		}
	}
	
	private SqlCommonTableExpression findCte(String name) {
		// Returns null when no WITH clause has been seen yet, because the table is
		// created lazily.
		if (commonTableExpressions == null)
			return null;
		return commonTableExpressions.get(name.toLowerCase());
	}
	
	private SqlTable replaceWithCte(SqlTable table, SqlCommonTableExpression cte) {
		return rebuildTable(table, cte.getName(), cte.getQuery());
	}
	
	/**
	 * Keeps the old table's catalog, schema, alias, joins, table-valued function, cross apply and
	 * pivot, changing only the name and the attached query.
	 */
	private SqlTable rebuildTable(SqlTable oldTable, String tableName, SqlQueryStatement queryStatement) {
		return SqlTable.createBuilder(oldTable.getCatalog(), oldTable.getSchema(), tableName)
			.setAlias(oldTable.getAlias())
			.setJoin(oldTable.getJoin())			
			.setNestedJoin(oldTable.getNestedJoin())
			.setQuery(queryStatement)
			.setTableValueFunction(oldTable.getTableValueFunction())
			.setCrossApply(oldTable.getCrossApply())
			.setPivot(oldTable.getPivot())
			.build();
	}
}
