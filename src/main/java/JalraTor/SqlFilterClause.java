package JalraTor;

/**
 * Enables composition of truth state with SQL where condition strings.
 */
class SqlFilterClause {

	private String sql;

	private Boolean truth;

	private boolean active;

	/** If true, an OR combination is refused unless it is forced. */
	private boolean restricted;

	private ColumnConditions filter;

	/**
	 * Constructs a SqlFilterClause from an SQL string and a known truth value.
	 *
	 * @param activeLeg Whether the SQL is active.
	 * @param legSql The SQL string; "1=1" is used when it is null or empty.
	 * @param legTruth The truth value.
	 */
	public SqlFilterClause(boolean activeLeg, String legSql, Boolean legTruth, boolean legRestricted, ColumnConditions legFilter) {
		active = activeLeg;
		sql = legSql;
		if (StringUtils3.isNullOrEmpty(sql)) {
			// An empty or null condition is normalised to the always-true "1=1".
			sql = "1=1";
		}
		truth = legTruth;
		restricted = legRestricted;
		filter = legFilter;
	}

    /**
     * Combines two conditions.
     * @param left The first condition.
     * @param right The second condition.
     * @param op The operator (either " OR " or " AND ")
     * @return The combination of them (enclosed in parentheses)
     */
    private static String combine(SqlFilterClause left, SqlFilterClause right, String op) {
        // An inactive leg contributes "1=1", which is neutral under AND.
        return "(" + (left.isActive() ? left.getSql() : "1=1") + op + (right.isActive() ? right.getSql() : "1=1") + ")";
    }

	/** @return True for TRUE, false for FALSE, null for unknown. */
	public Boolean getTruth() {
		return truth;
	}

	/** @return The SQL string. */
	public String getSql() {
		return sql;
	}

	/** @return Whether the SQL is active. */
	public boolean isActive() {
		return active;
	}

	/** @return Whether the truth value is unknown. */
	public boolean isUnknown() {
		return truth == null;
	}

	/** @return Whether the truth value is FALSE. */
	public boolean isFalse() {
		return (truth != null) && truth.equals(Boolean.valueOf(false));
	}

	/** @return Whether the truth value is TRUE. */
	public boolean isTrue() {
		return (truth != null) && truth.equals(Boolean.valueOf(true));
	}

	/**
	 * Combines this condition with the specified other one, returning the composed result as a new condition.
	 * @param other The other condition to apply.
	 * @param context The statement context used for optimization.
	 * @return The combined condition.
	 * @throws Exception If it fails.
	 */
    public SqlFilterClause and(SqlFilterClause other, ExecutionContext context) throws Exception {
        // Three-valued logic applies: TRUE AND x gives x, and FALSE on either side gives FALSE.
        // Otherwise the result stays null, unknown.
        Boolean t = null;
        if (isTrue()) {
            if (other.isUnknown()) {
                // The unknown operand is returned as is, keeping its SQL and filter.
                return other;
            }
            t = other.truth;
        } else if (other.isTrue()) {
            if (isUnknown()) {
                return this; // T AND NULL = NULL, so return this instead of other.
            }
            t = truth;
        } else if (isFalse() || other.isFalse()) {
            t = Boolean.FALSE;
        }
        boolean combinedActive = isActive() && other.isActive();
        // Restriction is sticky: the combination is restricted if either side is.
        boolean combinedRestricted = restricted || other.restricted;

        ColumnConditions combinedFilter = null;
        // Filter merging is tried only when the truth is still unknown, both legs are active, and
        // both filters can merge.
        if ((t == null) && (combinedActive) && (filter != null) && (other.filter != null)
            && filter.canMerge(other.filter)) {
            combinedFilter = filter.merge(other.filter, PushdownLevel.ValuePropagation, context.getPlanContext(), context);
        }
        String combinedSql = null;
        if (combinedFilter != null) {
            TraceListener tracer = Logging.tracerFor(context.getQueryRequest());
            // The merged filter is applied only when tracing is on. With a no-op tracer,
            // combinedSql stays null and the plain AND text is used, while the merged filter is
            // still kept.
            if (!(tracer instanceof NoOpListener)) {
                if (combinedFilter.isEmpty()) {
                    // An empty merged filter means no row can match, so the truth becomes FALSE.
                    t = Boolean.FALSE;
                    tracer.traceMessageLevel("WHERE optimization got empty filter", TraceLevel.WARNING);
                } else {
                    combinedSql = "(" + combinedFilter.getSql() + ")";
                    if (combinedSql != null) {
                        String lSql = getSql();
                        String rSql = other.getSql();

                        // This is the text a plain AND would produce; it is used only to decide
                        // whether a change is worth logging.
                        String oldAnd = "((" + lSql + ")" + " AND " + "(" + rSql + "))";
                        String oldAND = "((" + lSql + ")" + " AND " + "(" + rSql + "))";

                        if (!(StringUtils3.equalsIgnoreCase(combinedSql, oldAnd)) && !(StringUtils3.equalsIgnoreCase(combinedSql, oldAND))) {
                            String msg = "WHERE optimization created new filter '" + combinedSql + "'"
                                + " (the old was: " + oldAnd + ")";
                            tracer.traceMessageLevel(msg, TraceLevel.WARNING);
                        }
                    }
                }
            }
        }
        if (combinedSql == null) {
            combinedSql = combine(this, other, " AND ");
        }

        return new SqlFilterClause(combinedActive, combinedSql, t, combinedRestricted, combinedFilter);
    }

	/**
	 * Combines this condition using OR with the specified other one, returning the composed result as a new condition.
	 * @param other The other condition to apply.
	 * @param promise Whether to combine even when either condition is restricted.
	 * @return The combined condition, or null if it is refused.
	 */
	public SqlFilterClause or(SqlFilterClause other, boolean promise) {
		Boolean t = null;
		// The OR proceeds only when forced or when neither side is restricted; otherwise null
		// signals refusal.
		if (promise || !restricted && !other.restricted) {
			// FALSE OR x gives x, and TRUE on either side gives TRUE.
			if (isFalse()) {
				if (other.isUnknown())
					return other;
				t = other.getTruth();
			} else if (other.isFalse()) {
				if (isUnknown())
					return this;
				t = getTruth();
			} else if (isTrue() || other.isTrue()) {
				t = Boolean.TRUE;
			}
			boolean combinedActive = isActive() && other.isActive();
			String combinedSql = combine(this, other, " OR ");

			// The result is never restricted and carries no filter, so ORed conditions cannot be
			// merged later.
			return new SqlFilterClause(combinedActive, combinedSql, t, false, null);
		}
		return null;
	}

	/**
	 * Negates this SqlFilterClause.
	 */
	public SqlFilterClause not() {
		// This mutates and returns this instance rather than a copy.
		sql = (sql != null) ? "NOT (" + sql + ")" : null;
		if (isActive()) {
			if (isTrue()) {
				truth = Boolean.FALSE;
			} else if (isFalse()) {
				truth = Boolean.TRUE;
			}
		} else
			truth = Boolean.TRUE;
		return this;
	}
}
