package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.JoinType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.List;

/**
 * <p>Sets the join type for all joins in a query.</p>
 * 
 */
public class JoinTypeRewriter extends MetadataVisitor {

	private JoinType joinType;

	/**
	 * <p>Create a new instance</p>
	 * @param parent The parent visitor.
	 * @param errors The collection of errors to populate.
	 * @param joinType The join type to use when rewriting.
	 */
	public JoinTypeRewriter(
		MetadataVisitor parent,
		List<Exception> errors,
		JoinType joinType
		) {
		super(parent, errors);
		this.joinType = joinType;
	}

	@Override
	public void visit(SqlStatement stmt, IDataMetadata db) throws Exception {
		// Only query statements are rewritten; unions are handled side by side on each branch.
		if (!(stmt instanceof SqlQueryStatement)) return;
		
		if(stmt instanceof SqlSelectUnionStatement) {
			SqlSelectUnionStatement unionStmt = (SqlSelectUnionStatement)stmt;
			visit(unionStmt.getLeft(), db);
			visit(unionStmt.getRight(), db);
			return;
		}
		
		SqlSelectStatement select = (SqlSelectStatement)stmt;
		// Nested queries are visited before this select's FROM list is changed.
		select.accept(new NestedQueryVisitor(this, errors, db));
	
		// No need to continue if we don't have multiple tables
		if (!SqlQueryChecks.hasMultipleTables(select)) return;
		
		// Build a join tree from the tables of the FROM clause
		SqlCollection tables = select.getTables();
		SqlConditionNode criteria = stmt.getCriteria();
		// The tree is built right to left, so the result is t0 joined to (t1 joined to (... tn)).
		SqlTable topTable = (SqlTable) tables.get(tables.size() - 1);
		for (int t = tables.size() - 1; t >= 1; --t) {
			SqlTable leftTable = (SqlTable) tables.get(t - 1);
			boolean flattenLeft
				= this.joinType == JoinType.LEFT
				|| this.joinType == JoinType.RIGHT
				|| this.joinType == JoinType.FULL;
			// For outer join types an existing join on the right is wrapped as nested so it keeps
			// its grouping.
			if (topTable.hasJoin() && flattenLeft) {
				topTable = SqlTable.createNestedJoinBuilder(topTable).build();
			}
			topTable = ExpressionRewriter.addJoin(leftTable, topTable, this.joinType, false, false, null);
		}
		
		// Re-populate the table list and add back in the other clauses.
		tables = new SqlCollection<SqlTable>();
		tables.add(topTable);
		select.setTables(tables);
		// Criteria were saved before the table list was replaced and are set again afterwards.
		select.setCriteria(criteria);
	}
	
}
