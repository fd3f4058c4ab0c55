package JalraTor;

import cdata.sql.JoinType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlJoin;
import cdata.sql.SqlModifier;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

/**
 * Modifier to make necessary changes to the select statement - if needed - so it works with the inverted
 * join. This actually only involves some table replacement and wildcard column expansion.
 */
class JoinInversionModifier extends SqlModifier {

	public static final String JOIN_ERROR_MESSAGE = "Internal join modification error.";

	// operating data
	private SqlSelectStatement selectStatement;
	private SqlTable leftTable;
	private SqlTable rightTable;

	/**
	 * Helper method to compare table names.
	 */
	private static boolean sameTableName(SqlTable table1, SqlTable table2) {
		return StringUtils2.equalsIgnoreCase(table1.getName(), table2.getName());
	}

	/**
	 * Accepts the statement and exception, deconstructing the payload to get both tables and storing that information
	 * for later.
	 * 
	 * @param statement a {@link SqlStatement} object.
	 * @param barrier a {@link ModificationException} object.
	 * @throws Exception if any.
	 */
	public JoinInversionModifier(final SqlStatement statement, final ModificationException barrier, final TraceListener listener) throws Exception {
		listener.traceMessageLevel("2-tables join inversion required to proceed with optimization.", TraceLevel.WARNING);

		// retrieve the limit payload holding left and right tables
		final LimitTableChoice choice = (LimitTableChoice) barrier.getPayload();
		this.leftTable = choice.getLeftTable();
		this.rightTable = choice.getRightTable();

		// Only a select statement with both tables, whose main table has the left table's name, is
		// accepted.
		if (statement instanceof SqlSelectStatement && this.leftTable != null && this.rightTable != null) {
			// assertions of expected behavior
			if (sameTableName(statement.getTable(), leftTable)) {
				this.selectStatement = (SqlSelectStatement) statement;
			} else {
				throw new Exception(JOIN_ERROR_MESSAGE);
			}
		} else {
			throw new Exception(JOIN_ERROR_MESSAGE);
		}
	}

	/**
	 * Swaps LEFT and RIGHT join types; INNER and FULL stay as they are.
	 */
	private JoinType invertJoinType(JoinType joinType) throws Exception {
		if (joinType == JoinType.RIGHT) {
			return JoinType.LEFT;
		} else if (joinType == JoinType.LEFT) {
			return JoinType.RIGHT;
		} else if (joinType == JoinType.INNER || joinType == JoinType.FULL) {
			return joinType;
		} else {
			throw new Exception(JOIN_ERROR_MESSAGE);
		}
	}

	/**
	 * Replaces the first unqualified "*" column with wildcards for the right and then the left table.
	 */
	private boolean expandWildcard(final SqlCollection<SqlColumn> columns) {
		for (int i = 0; i < columns.size(); i++) {
			SqlColumn column = columns.get(i);
			if (column.getTable() == null && column.getColumnName().equals("*")) {
				// the right table's wildcard goes before the left table's one
				final SqlWildcardColumn rightWildcard = new SqlWildcardColumn(rightTable); 
				// Left wildcard first, then the right one inserted at i, giving right.*, left.*.
				columns.set(i, new SqlWildcardColumn(leftTable));
				columns.add(i, rightWildcard);
				return true;
			}
		}
		return false;
	}

	/**
	 * Swaps the first two tables of a select statement, otherwise defers to the base modifier, and expands the
	 * wildcard columns of the modified main statement.
	 */
	@Override
	protected boolean modifyScoped(final SqlStatement statement) throws Exception {
		boolean wasModified = false;
		if (statement instanceof SqlSelectStatement) {
			final SqlCollection<SqlTable> tables = ((SqlSelectStatement) statement).getTables();
			// Only the first two tables swap; a single table leaves the work to the base modifier.
			if (tables.size() > 1) {
				final SqlTable left = tables.get(0);
				tables.set(0, tables.get(1));
				tables.set(1, left);
				wasModified = true;
			}
		}
		if (!wasModified) {
			wasModified = super.modifyScoped(statement);
		}
		// Wildcards are expanded only for the main statement, not nested ones.
		if (wasModified && statement == this.selectStatement) {
			final SqlCollection<SqlColumn> columns = selectStatement.getColumns();
			// expand columns then
			while (expandWildcard(columns)) {
				// nothing, just looping
			}
		}
		return wasModified;
	}

	/**
	 * Inverts the join type and modifies the joined table, keeping the join condition.
	 */
	@Override
	protected SqlJoin modifyJoin(final SqlJoin join) throws Exception {
		// Statements without a join pass through unchanged.
		if (join == null) {
			// simple case
			return null;
		}

		final SqlConditionNode joinConditions = join.getCondition();
		// Keeps the condition, each and outer flags; only the type is inverted and the table
		// swapped.
		return new SqlJoin(invertJoinType(join.getJoinType()), modifyTable(join.getTable()), joinConditions, join.isEach(), join.hasOuter());
	}

	/**
	 * Swaps the left and right tables, carrying over the modified join of the replaced table.
	 */
	@Override
	protected SqlTable modifyTable(final SqlTable table) throws Exception {
		// Compares by identity. The field is reassigned to the new table, so a second visit to the
		// same original table is no longer matched.
		if (table == this.leftTable) {
			// The left slot gets the right table's data but keeps the left table's join, now
			// inverted.
			return this.leftTable = new SqlTable.Builder(this.rightTable).setJoin(modifyJoin(table.getJoin())).build();
		} else if (table == this.rightTable) {
			return this.rightTable = new SqlTable.Builder(this.leftTable).setJoin(modifyJoin(table.getJoin())).build();
		}
		return table;
	}

}
