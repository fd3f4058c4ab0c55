package JalraTor;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter pushed to one table's query: alternative clauses, each sent as a statement of its
 * own, so that the table's rows are those that match any of them.
 */
class TableFilter {
	private List<SqlFilterClause> clauses;

	/**
	 * A filter of one clause that may be combined by OR.
	 */
	public TableFilter(boolean active, String sql, Boolean truth, ColumnConditions filter) {
		this(active, sql, truth, filter, false);
	}

	/**
	 * A filter of one clause; a restricted clause is combined by OR only as a separate statement.
	 */
	public TableFilter(boolean active, String sql, Boolean truth, ColumnConditions filter, boolean restricted) {
		clauses = new ArrayList<SqlFilterClause>();
		clauses.add(new SqlFilterClause(active, sql, truth, restricted, filter));
	}

	/**
	 * A filter of batched clauses. Whether their results must come paged is the batching's own
	 * concern: the clauses are sent the same way.
	 */
	public TableFilter(List<SqlFilterClause> clauses, boolean pagedResult) {
		this.clauses = new ArrayList<SqlFilterClause>(clauses);
	}

	public List<SqlFilterClause> getClauses() {
		return clauses;
	}

	/**
	 * Drops the clauses that match no row, keeping one when all of them are false, and reduces the
	 * filter to a clause that is always true when there is one.
	 */
	public void normalize() {
		List<SqlFilterClause> kept = new ArrayList<SqlFilterClause>();
		for (SqlFilterClause clause : clauses) {
			if (clause.isTrue()) {
				kept.clear();
				kept.add(clause);
				break;
			}
			if (!clause.isFalse()) {
				kept.add(clause);
			}
		}
		if (kept.isEmpty() && !clauses.isEmpty()) {
			kept.add(clauses.get(0));
		}
		clauses = kept;
	}

	public boolean isAlwaysTrue() {
		return clauses.size() == 1 && clauses.get(0).isTrue();
	}

	public boolean isAlwaysFalse() {
		for (SqlFilterClause clause : clauses) {
			if (!clause.isFalse()) {
				return false;
			}
		}
		return !clauses.isEmpty();
	}

	/**
	 * Every clause has a known truth, so no SQL decides it.
	 */
	public boolean isLiteral() {
		for (SqlFilterClause clause : clauses) {
			if (clause.isUnknown()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Every clause is sent in full, so the table's query does the whole filtering.
	 */
	public boolean isComplete() {
		for (SqlFilterClause clause : clauses) {
			if (!clause.isActive()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Some clause that is sent drops rows.
	 */
	public boolean isFiltered() {
		for (SqlFilterClause clause : clauses) {
			if (clause.isActive() && !clause.isTrue()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each clause of this filter with each of the other's.
	 */
	public TableFilter and(TableFilter other, ExecutionContext context) throws Exception {
		List<SqlFilterClause> combined = new ArrayList<SqlFilterClause>();
		for (SqlFilterClause left : clauses) {
			for (SqlFilterClause right : other.clauses) {
				combined.add(left.and(right, context));
			}
		}
		return new TableFilter(combined, false);
	}

	/**
	 * Two single clauses become one where neither is restricted; otherwise the clauses of both
	 * stay alternatives.
	 */
	public TableFilter or(TableFilter other) {
		if (clauses.size() == 1 && other.clauses.size() == 1) {
			SqlFilterClause combined = clauses.get(0).or(other.clauses.get(0), false);
			if (combined != null) {
				List<SqlFilterClause> single = new ArrayList<SqlFilterClause>();
				single.add(combined);
				return new TableFilter(single, false);
			}
		}
		List<SqlFilterClause> alternatives = new ArrayList<SqlFilterClause>(clauses);
		alternatives.addAll(other.clauses);
		return new TableFilter(alternatives, false);
	}

	/**
	 * No alternative may match: the negated clauses all hold.
	 */
	public TableFilter negate(ExecutionContext context) throws Exception {
		SqlFilterClause negated = null;
		for (SqlFilterClause clause : clauses) {
			negated = negated == null ? clause.not() : negated.and(clause.not(), context);
		}
		List<SqlFilterClause> single = new ArrayList<SqlFilterClause>();
		single.add(negated);
		return new TableFilter(single, false);
	}
}
