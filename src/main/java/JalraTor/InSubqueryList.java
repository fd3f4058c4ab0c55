package JalraTor;

import cdata.sql.SqlExpression;

class InSubqueryList extends ExpressionList {
	private Value subquery;

	public InSubqueryList(ExprNode owner) {
		super("IN(targets)", owner, true);
	}

	/**
	 * Only ColumnRef items are accepted. Any other item is logged as a warning and aborts the
	 * whole conversion.
	 */
	public SqlExpression[] toSqlExpressions(TraceListener tracer) throws Exception {
		SqlExpression[] exps = new SqlExpression[size()];
		int i = 0;
		for (Object item : this) {
			if (item instanceof ColumnRef) {
				exps[i++] = ((ColumnRef) item).getOrderClause();
			} else {
				String errorMessage = "Unsupported expression is used as an argument of the [IN (SELECT ] criteria.";
				tracer.traceMessageLevel(errorMessage, TraceLevel.WARNING);
				throw new Exception(errorMessage);
			}
		}
		return exps;
	}

	/**
	 * Returns true if this expression is a list.
	 * 
	 * @return true
	 */
	public boolean isList() {
		return true;
	}

	/**
	 * Walks up to the outermost owner and returns whether that owner, if it
	 * is not this object, is itself nested.
	 * 
	 * @return true if the criteria chain is nested
	 */
	public boolean isChainedNested() {
		ExprNode curr = this;
		while (curr.getParent() != null) {
			curr = curr.getParent();
		}
		// The outermost owner decides. When this object has no owner, the result is false.
		return (curr != this && curr.isChainedNested());
	}

	/**
	 * Returns whether any child of this expression contains a subquery.
	 * 
	 * @return true if a child contains a subquery, false otherwise.
	 */
	public boolean containsSubquery() {
		for (ChannelAccess chan : getChildren()) {
			if (chan.canRead()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an OR group when there is more than one target, otherwise the
	 * default simplification.
	 */
	public Condition2 simplify(boolean compact) {
		// Any list with more than one target becomes an OR group of those targets.
		if (size() > 1) {
			OrGroup group = new OrGroup();
			group.addAll(this);
			return group;
		}
		return super.simplify(compact);
	}

	protected void setSubquery(Value val) {
		// When subqueries are not allowed, the value is silently ignored and the getter keeps
		// returning the previous value.
		if (isSubqueryAllowed()) {
			subquery = val;
		}
	}

	protected Value getSubquery() {
		return subquery;
	}

}
