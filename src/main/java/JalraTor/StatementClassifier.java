/*
 * Maps a SqlStatement to a StatementType2 by testing its class in a fixed order. It keeps the SQL
 * text, the type and the statement together for later reads through the getters. classify is the
 * path that stores a statement. The public constructor takes a type directly and leaves the
 * statement null, so getStatement returns null for such instances.
 */
package JalraTor;

import cdata.sql.SqlCallSPStatement;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExecStatement;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlUpsertStatement;

/**
 * Used to determine the type of the statement.
 */
final class StatementClassifier {

	private final String text;
	private final StatementType2 type;
	private final SqlStatement statement;

	private StatementClassifier(final String sql, final StatementType2 type, final SqlStatement statement) {
		this.text = sql;
		this.type = type;
		this.statement = statement;
	}

	public StatementClassifier(final String sql, final StatementType2 type) {
		this(sql, type, null);
	}

	/**
	 * Classifies an already parsed statement.
	 *
	 * @param sql       original statement
	 * @param statement parsed statement
	 */
	public static StatementClassifier classify(final String sql, final SqlStatement statement) {

		// A null statement, or one matching none of the listed classes, stays OTHERS.
		StatementType2 type = StatementType2.OTHERS;

		// The first matching instanceof wins, so a statement that is an instance of several listed
		// types gets the type of the earliest test. Reordering the branches can change the result.
		if (statement instanceof CreateDbStatement) {
			type = StatementType2.ALTER;
		} else if (statement instanceof CreateUserStatement) {
			type = StatementType2.CREATE_USER;
		} else if (statement instanceof CreateDatabaseStatement) {
			type = StatementType2.CREATE_DATABASE;
		} else if (statement instanceof SqlCreateTableStatement) {
			type = StatementType2.CREATE_TABLE;
		} else if (statement instanceof DropStatement) {
			type = StatementType2.DROP;
		} else if (statement instanceof SqlDeleteStatement) {
			type = StatementType2.DELETE;
		} else if (statement instanceof ToClause) {
			type = StatementType2.GRANT;
		} else if (statement instanceof FromClause) {
			type = StatementType2.REVOKE;
		} else if (statement instanceof SqlInsertStatement) {
			type = StatementType2.INSERT;
		} else if (statement instanceof ShowStatement) {
			final ShowStatement st = (ShowStatement) statement;
			// Show types other than 4 and 33 fall through to SHOW_OTHERS.
			if (st.getShowType() == 4) {
				type = StatementType2.SHOW_COLUMNS;
			} else if (st.getShowType() == 33) {
				type = StatementType2.SHOW_TABLES;
			} else {
				type = StatementType2.SHOW_OTHERS;
			}
		} else if (statement instanceof SqlQueryStatement) {
			type = StatementType2.SELECT;
		} else if (statement instanceof VariableStatement) {
			type = StatementType2.SELECT_VARIABLE;
		} else if (statement instanceof SetStatement) {
			type = StatementType2.SET;
		} else if (statement instanceof SqlUpsertStatement) {
			type = StatementType2.UPSERT;
		} else if (statement instanceof SqlUpdateStatement) {
			type = StatementType2.UPDATE;
		} else if (statement instanceof UseStatement) {
			type = StatementType2.USE;
		} else if (statement instanceof SqlExecStatement) {
			// SqlExecStatement and SqlCallSPStatement both classify as EXEC.
			type = StatementType2.EXEC;
		} else if (statement instanceof SqlCallSPStatement) {
			type = StatementType2.EXEC;
		} else if (statement instanceof TableStatement) {
			type = StatementType2.DESCRIBE;
		}

		return new StatementClassifier(sql, type, statement);
	}

	public String getText() {
		return text;
	}

	public SqlStatement getStatement() {
		return statement;
	}

	public StatementType2 getType() {
		return type;
	}

}
