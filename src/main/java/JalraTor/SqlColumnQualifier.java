/*
 * Rewrites SELECT statements so that each column reference with no table gets the alias of the
 * table that holds it. visit descends into both sides of a union and skips blocks that name a
 * table from the last WITH clause seen. It lets NestedQueryVisitor handle nested queries, then
 * drives one ColumnResolver through the select list, join conditions, WHERE, GROUP BY, HAVING and
 * ORDER BY in that order, switching its clause type between them. After the select list the
 * resolver also gets the aliased select columns, so later clauses can leave alias references
 * alone. The resolver keeps only its first lookup error, and visit throws it only for join
 * queries.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ColumnInfo;
import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;

import java.util.Iterator;
import java.util.List;

/** 
 * <P> Adds the appropriate table aliases to unqualified column names.
 */
final class SqlColumnQualifier extends MetadataVisitor
{
	/**
	 * Static and shared by every instance; it is passed to each SqlUtilities.getTables call here,
	 * so table lists are gathered the same way throughout.
	 */
	private static final TableMatchFilter tableFilter = new TableMatchFilter( true );
	public SqlColumnQualifier(MetadataVisitor parent, List<Exception> errors)
	{
		super( parent, errors );
	}
	/**
	 * Qualifies the join conditions inside a parenthesized join by making it the table of an empty
	 * select and visiting that. If the visit replaces the inner join, the result is a new table
	 * that keeps the name, alias and outer join, takes the new nested join, and has no query,
	 * table-valued function, cross apply or pivot. Otherwise the same object comes back, and
	 * callers detect a change by identity.
	 */
	private SqlTable rewriteNestedJoinTable(SqlTable table, IDataMetadata metadata) throws Exception {
		if (!table.isNestedJoinTable()) {
			return table;
		}
		SqlSelectStatement nestedQuerySelectStatement = new SqlSelectStatement(null);
		nestedQuerySelectStatement.setColumns(new SqlCollection<SqlColumn>());
		nestedQuerySelectStatement.setTable(table.getNestedJoin());
		this.visit(nestedQuerySelectStatement, metadata);
		final SqlTable newNestedJoin = nestedQuerySelectStatement.getTable();

		if (newNestedJoin != table.getNestedJoin()) {
			return SqlTable.createBuilder(null, null, table.getName())
			.setAlias(table.getAlias()).setJoin(table.getJoin())
			.setNestedJoin(newNestedJoin).setQuery(null)
			.setTableValueFunction(null).setCrossApply(null)
			.setPivot(null).build();
		}

		return table;
	}

	@Override
	public void visit(SqlStatement statement, IDataMetadata metadata)
	throws Exception {
		// Statements that are not queries are left unchanged.
		if( !(statement instanceof SqlQueryStatement) )
			return;

		// Only a non-empty WITH clause replaces the stored one, and the field is never cleared, so
		// it also applies to statements visited later, including both union sides.
		if (statement.getWithClause() != null
				&& statement.getWithClause().size() > 0) {
			this.withClauses = statement.getWithClause();
		}

		if( statement instanceof SqlSelectUnionStatement ) {
			this.visit(( (SqlSelectUnionStatement) statement ).getLeft(), metadata);
			this.visit(( (SqlSelectUnionStatement) statement ).getRight(), metadata);
			return;
		}

		// A block that reads a common table expression by name is skipped whole, with no
		// qualification and no error.
		if (hasWithClauseReference(statement)) {
			return;
		}

		// Nested queries get their own pass first, with this visitor as parent and the same error
		// list.
		NestedQueryVisitor nestedQueryVisitor = new NestedQueryVisitor(this, this.errors, metadata);
		statement.accept( nestedQueryVisitor );


		// With no tables there is nothing to qualify against.
		SqlCollection tables = SqlUtilities.getTables( statement, tableFilter );
		if( tables.size() == 0 )
			return;

		// A non-union query statement that has tables is assumed to be a select at this point.
		SqlSelectStatement selectStatement = (SqlSelectStatement) statement;

		SqlCollection columns = selectStatement.getColumns();
		// qualify the unqualified columns.
		ColumnResolver rewriter = null;

		// gather the aliases for this query block
		SqlCollection aliases = new SqlCollection();

		rewriter = new ColumnResolver();
		rewriter.setClauseType(CLAUSE_TYPE.COLUMNS);
		rewriter.setMetadata(metadata);
		rewriter.setTables(tables);

		// count is kept by hand because wildcard expansion grows the list during the loop.
		int count = selectStatement.getColumns().size();

		for( int i = 0; i < count; i++ ) {
			SqlColumn column = (SqlColumn) columns.get(i);
			// Aliased columns are collected whether or not they are already qualified, for the
			// alias check in later clauses.
			if( column.hasAlias() ) {
				aliases.add(column);
			}

			if( column.getTable() != null ) {
				continue;
			}

			// An unqualified * becomes one alias.* per table, in place. Example with columns [a,
			// *, b] and tables x and y: the inserts give [a, x.*, y.*, *, b], removing index i+n=3
			// drops the original *, count goes 3-1+2=4, and i becomes 2, so the next pass reads b
			// at index 3.
			if( column instanceof SqlWildcardColumn )
			{
				// replace the select * with select [table.*, ...].
				for( int k = 0; k < tables.size(); k++ ) {
					SqlTable t = (SqlTable) tables.get(k);
					SqlTable table = SqlTable.createBuilder(t.getAlias())
							.build();
					columns.add(i + k, new SqlWildcardColumn(table));
				}
				int n = tables.size();
				columns.remove(i + n);
				count--;
				// continue with the column that followed the wildcard
				i += n - 1;
				count += n;
			}
			else {
				// A new object back from the rewriter means the column was qualified; if the same
				// object comes back, the entry stays as it is.
				SqlColumn col = (SqlColumn) ExpressionRewriter.rewriteExpression(column, null,
						rewriter);
				if (column != col)
					columns.set(i, col);
			}
		}

		// From here on, these aliases feed the check in matches for GROUP BY, HAVING and ORDER BY.
		rewriter.setColumns( aliases );

		selectStatement.setColumns(columns);

		// now for the joins. this should be the qualification of join columns.
		SqlTable table = selectStatement.getTable();
		// The head table and each joined table may be parenthesized joins, and those are qualified
		// recursively first.
		if (table.isNestedJoinTable())
			table = rewriteNestedJoinTable(table, metadata);
		SqlJoin join = table.getJoin();
		// Walks the join chain. Each condition is rewritten under the COLUMNS clause type, so
		// every unqualified column in it is qualified. A changed condition or table rebuilds the
		// chain through replaceJoin, and the walk goes on from the joined table's own join.
		while (join != null) {
			SqlTable t = join.getTable();
			if (t.isNestedJoinTable()) {
				t = rewriteNestedJoinTable(t, metadata);
			}
			SqlConditionNode condition = (SqlConditionNode) ExpressionRewriter.rewriteExpression(
					join.getCondition(), null, rewriter);
			if (condition != join.getCondition() || t != join. getTable()) {
				table = ExpressionRewriter.replaceJoin(table, join,
						new SqlJoin(join.getJoinType(), t, condition, join.isEach(), join.hasOuter()));
			}

			join = t.getJoin();
		}

		// Stored back only when the chain was rebuilt.
		if (table != selectStatement.getTable())
			selectStatement.setTable(table);

		if( selectStatement. getCriteria() != null ) {
			rewriter.setClauseType(CLAUSE_TYPE.CRITERIA);
			selectStatement.setCriteria( (SqlConditionNode) ExpressionRewriter.rewriteExpression(
					selectStatement.getCriteria(), null, rewriter ) );
		}

		SqlCollection groupColumns = selectStatement. getGroupBy();
		// GROUP BY entries are replaced in place, and the list is then set back with the existing
		// each-group flag.
		if( groupColumns != null && groupColumns.size() > 0 ) {
			rewriter.setClauseType(CLAUSE_TYPE.GROUPBY);
			for( int i = 0; i < groupColumns.size(); i++ ) {
				SqlExpression c = (SqlExpression) groupColumns.get(i);
				SqlExpression col = ExpressionRewriter.rewriteExpression(c, null, rewriter);
				if( c != col )
					groupColumns.set(i, col);
			}
			selectStatement.setGroupByClause( groupColumns, selectStatement.getEachGroupBy() );
		}
		if( selectStatement. getHavingClause() != null ) {
			rewriter.setClauseType(CLAUSE_TYPE.HAVING);
			selectStatement.setHavingClause( (SqlConditionNode) ExpressionRewriter.rewriteExpression(
					selectStatement.getHavingClause(), null, rewriter ) );
		}
		SqlCollection orderColumns = selectStatement. getOrderBy();
		// A changed expression gets a new SqlOrderSpec that carries the same order and nulls
		// settings.
		if( orderColumns != null && orderColumns.size() > 0 ) {
			rewriter.setClauseType(CLAUSE_TYPE.ORDERBY);
			for( int i = 0; i < orderColumns.size(); i++ ) {
				SqlOrderSpec c = (SqlOrderSpec) orderColumns.get(i);
				SqlExpression expr = c.getExpr();
				SqlExpression col = ExpressionRewriter.rewriteExpression(expr, null, rewriter);
				if( expr != col ) {
					orderColumns.set(i, new SqlOrderSpec(col, c.getOrder(), c.isNullsFirst(), c.hasNulls()));
				}
			}
			selectStatement.setOrderBy( orderColumns );
		}

		// resolution errors are only reported for join queries.
		if( !selectStatement.isJoinQuery() )
			return;
		// Only join queries reach this line, so for a single-table query a lookup error is dropped
		// and the statement keeps whatever was qualified.
		if( rewriter.getError() != null )
			throw rewriter.getError();
	}

	/**
	 * True when any table of the statement has the same name as any common table expression in the
	 * stored WITH clause; false when none has been stored.
	 */
	private boolean hasWithClauseReference(SqlStatement statement)
	throws Exception {
		if (this.withClauses == null)
			return false;
		SqlCollection statementTables = SqlUtilities.getTables(statement, tableFilter);
		for (int i = 0; i < statementTables.size(); i++) {
			SqlTable t = (SqlTable) statementTables.get(i);
			for (int j = 0; j < this.withClauses.size(); j++)
				if (StringUtils3.isEqual( (this.withClauses.get(j)) .getName(), t
						.getName()))
					return true;
		}
		return false;
	}

	/**
	 * Last non-empty WITH clause seen by visit.
	 */
	private SqlCollection<SqlCommonTableExpression> withClauses;


	// this class rewrites columns without column table names.
	class ColumnResolver implements SqlExpressionOperations
	{

		/**
		 * visit keeps one resolver for a whole block and changes only the clause type between
		 * clauses, so the tables, aliases and first error carry across every clause.
		 */
		public void setClauseType( CLAUSE_TYPE clauseType )
		{
			this.clauseType = clauseType;
		}

		public void setMetadata( IDataMetadata metadata )
		{
			this.metadata = metadata;
		}

		public void setTables( SqlCollection<SqlTable> tables )
		{
			this.tables = tables;
		}

		public void setColumns( SqlCollection<SqlColumn> columns )
		{
			this.columns = columns;
		}

		/**
		 * Decides which expressions combine rewrites: only general columns with no table, and
		 * never a wildcard nested under another expression. In COLUMNS and CRITERIA every such
		 * column matches. In the other clauses, a column whose name equals a select-list alias is
		 * left alone, so ORDER BY total stays unqualified when the list has SUM(x) AS total.
		 */
		@Override
		public boolean matches( SqlExpression expr, SqlExpression parent )
		{
			if( expr instanceof SqlWildcardColumn && parent != null )
				return false;
			if( !( expr instanceof SqlGeneralColumn ) ) {
				return false;
			}

			SqlGeneralColumn column = (SqlGeneralColumn) expr;
			if( column.getTable() != null )
				return false;

			if( clauseType == CLAUSE_TYPE.COLUMNS ||
					clauseType == CLAUSE_TYPE.CRITERIA ) // always
				return true;
			// When in joins, order by, group by, or having.
			// is the column name distinct from all other aliases?
			if( columns == null || columns.size() == 0 )
				return true;
			for( Iterator i = columns.iterator(); i.hasNext(); ) {
				SqlColumn a = (SqlColumn) i.next();
				// the alias is not distict, so the column name should NOT be qualified.
				if( StringUtils3.isEqual(a.getAlias(), column.getColumnName()) ) {
					return false;
				}
			}
			// the column is not referring to an alias, so we should qualify it.
			return true;
		}



		/**
		 * Asks every table in turn whether it holds the column, and exactly one match gives the
		 * qualified column. Zero matches record an unknown-column error and more than one an
		 * ambiguity error, each only if no error is stored yet. Once any error is stored, this
		 * column and every later one in the block come back unchanged.
		 */
		@Override
		public SqlExpression combine( SqlExpression originalExpr, SqlExpression parent )
		{
			SqlGeneralColumn column = (SqlGeneralColumn) originalExpr;
			// since there may be nested queries inside of this table expression, we need to:
			// find out which table this column belongs to in the tables list.

			SqlCollection matches = new SqlCollection();
			for( int i = 0; tables != null && i < tables.size(); i++ ) {
				SqlTable table = tables.get(i);
				SqlTable tableResult = findTableWithColumn(table, column, metadata);
				if( tableResult != null )
					matches.add(tableResult);
			}
			// if more than one match, then the column is ambiguous.

			if( matches.size() > 1 ) {
				if( this.error == null )
					this.error = ErrorFactory4.create(
							"Column Ambiguous Exception",
							"Column '{0}' is ambiguous.",
							new Object[] {column.getColumnName()});
			}
			else if( matches.size() == 0 ) {
				if( this.error == null )
					this.error = ErrorFactory4.create(
							"Column Ambiguous Exception",
							"Unknown column '{0}'.",
							new Object[] {column.getColumnName()});
			}
			if( error != null ) {
				return originalExpr;
			}
			
			return qualifyColumn(column, (SqlTable) matches.get(0));
		}

		/**
		 * Returns the table that supplies the column, or null if none does.
		 */
		private SqlTable findTableWithColumn(SqlTable table,
				SqlGeneralColumn column, IDataMetadata metadata) {
			SqlTable result = null;

			// derived tables
			if (table.isNestedQueryTable()) {
				// A derived table matches if its select list has a wildcard, whatever the name, or
				// has an alias equal to the column name.
				Iterator columns = table.getQuery().getColumns().iterator();
				while (columns.hasNext()) {
					SqlColumn c = (SqlColumn) columns.next();
					if (c instanceof SqlWildcardColumn)
						return table;

					if (StringUtils3.isEqual(c.getAlias(), column.getColumnName())) {
						return table;
					}
				}
			} else if (table.isNestedJoinTable()) {
				// A parenthesized join is searched through its member tables by recursion, and the
				// first inner table that matches is returned.
				final SqlSelectStatement statement = new SqlSelectStatement(null);
				statement.setColumns(new SqlCollection<SqlColumn>());
				statement.setTable(table.getNestedJoin());
				SqlCollection<SqlTable> tables = null;
				try {
					tables = SqlUtilities.getTables(statement, tableFilter);
				} catch (final Exception e) {
					// findTableWithColumn declares no checked exceptions, so lookup failures are
					// rethrown unchecked.
					throw new RuntimeException(e);
				}
				for (final Iterator<SqlTable> i = tables.iterator(); i
				.hasNext();) {
					// recurse
					final SqlTable t = i.next();
					final SqlTable tResult = findTableWithColumn(t, column,
							metadata);
					if (tResult != null) {
						// Returns the inner table, since its alias stays visible to the
						// outer query while the nested join usually has none.
						return tResult;
					}
				}
			} else if (table.isSourceTable() && metadata != null) {
				// source table, test catalog, schema and table.
				ColumnInfo[] informationList = null;
				// A source table matches if the metadata lists a column of that name. With null
				// metadata, source tables never match, so such columns are reported as unknown.
				try {
					informationList = metadata.getColumnMetadata(table.getCatalog(),
							table.getSchema(), table.getName());
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
				for (ColumnInfo o : informationList) {
					if (StringUtils3.isEqual(o.getColumnName(),
							column.getColumnName())) {
						return table;
					}
				}
			}
			return result;
		}

		/**
		 * Builds a table reference that carries only the matched table's alias, plus a new column
		 * with the same name and, if present, the same alias.
		 */
		private SqlGeneralColumn qualifyColumn(
				SqlGeneralColumn original, SqlTable table) {
			SqlTable t = SqlTable.createBuilder(table.getAlias()).build();

			if (original.hasAlias())
				return new SqlGeneralColumn(t,
						original.getColumnName(), original.getAlias());

			return new SqlGeneralColumn(t, original.getColumnName());
		}

		public Exception getError() {
			return error;
		}

	private IDataMetadata metadata;
	private SqlCollection<SqlTable> tables;
	private SqlCollection<SqlColumn> columns;
	private CLAUSE_TYPE clauseType = CLAUSE_TYPE.COLUMNS;
	private Exception error = null;

	} // end class ColumnResolver
}
