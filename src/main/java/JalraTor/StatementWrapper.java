/*
 * Wraps an IDataStatement with its own query, parameter collection, plan, table and column
 * variables, and forwards most other statement calls to it. When the wrapped statement is itself a
 * QueryRequest, wrappers form a chain: the constructor takes limits from the nearest link that has
 * them and, if no parameters are given, merges the query's parameters with those of the last
 * QueryRequest in the chain. getColumn also falls back down the chain.
 */
package JalraTor;

import cdata.sql.DataStatementStateStore;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.ISubStatementSupport;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlExpression;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;

import java.util.Hashtable;
import java.util.Iterator;

class StatementWrapper implements QueryRequest, ISubStatementSupport { 
  
	private IDataStatement statement;
	private SQLQuery query;
  private SqlTable table;
  private StatementPlan options = null;
  private Hashtable<String,Variable> variables;
	private QueryParameterCollection parameters;
	/**
	 * Per-table map keyed by SqlTable, each entry holding the condition under LIMIT; it may be the
	 * very object obtained from an inner statement's getRows.
	 */
	private Hashtable<Object, Hashtable<String, Object>> limits;
  
	public StatementWrapper(IDataStatement statement, SQLQuery query, QueryParameterCollection parameters,
													StatementPlan context) {
		this.statement = statement;
		this.query = query;
		this.options = context;
		this.parameters = (parameters==null) ? mergeParameters(statement, query) : parameters;
		this.limits = findLimits(statement);
  }

	/**
	 * Returns the first non-null getRows result while walking inward through getStatement3, or
	 * null once the walk reaches a statement that is not a QueryRequest.
	 */
	private static Hashtable<Object, Hashtable<String, Object>> findLimits(IDataStatement statement) {
		while (statement instanceof QueryRequest){
			QueryRequest req = (QueryRequest) statement;
			Hashtable<Object, Hashtable<String, Object>> rows = req.getRows();
			if (rows != null)
				return rows;

			statement = req.getStatement3();
		}
		return null;
	}

	/**
	 * The loop stops at the last QueryRequest whose inner statement is not a QueryRequest; that
	 * statement's parameters supply missing values.
	 */
	private static QueryParameterCollection mergeParameters(IDataStatement statement, SQLQuery query) {
		while (statement instanceof QueryRequest && ((QueryRequest) statement).getStatement3() instanceof QueryRequest)
			statement = ((QueryRequest) statement).getStatement3();
		
		QueryParameterCollection upperParams = statement.getQueryParameters();
		SqlStatement stmt = query.getQuery().getStatement();
		// With no parameters in the query, the upper collection is returned as is.
		if (stmt.getParameterList() == null || stmt.getParameterList().size() == 0)
			return upperParams;

		QueryParameterCollection result = new QueryParameterCollection();
		for (Object element : stmt.getParameterList()) {
			SqlValueExpression expr = (SqlValueExpression)element;
			Object value = expr.getParameterValue();
			int paramType = expr.getParameterDataType();
			// A parameter with no value of its own takes value and type from the first upper
			// parameter with the same name, ignoring case and one leading @, so @Id matches id;
			// with no match it is kept with a null value.
			if (value == null){
				for (Iterator u = upperParams.iterator(); u.hasNext();){
					QueryParameter up = (QueryParameter) u.next();
					String name = up.getName();
					if (name.startsWith("@"))
						name = name.substring(1);
					String n2 = expr.getParameterName();
					if (n2.startsWith("@"))
						n2 = n2.substring(1);
					if (StringUtils2.equalsIgnoreCase(name, n2)){
						value = up.getOriginalValue();
						paramType = up.getDataType();
						break;
					}
				}
			}
			result.add(new QueryParameter(expr.getParameterName(), paramType, value));
		}
		return result;
	}

	public Hashtable<Object, Hashtable<String, Object>> getRows() {
		return this.limits;
	}

	/**
	 * A null table or expression is ignored. The condition goes into limits itself, which may be
	 * the object taken from an inner statement's getRows.
	 */
	public void setCondition(SqlTable table, SqlExpression expression) {
		if (table == null || expression == null)
			return;
		if (this.limits == null)
			this.limits = new Hashtable<Object, Hashtable<String, Object>>();

		Hashtable<String, Object> limit = this.limits.containsKey(table) ?
			this.limits.get(table) : new Hashtable<String, Object>();
		if (!this.limits.containsKey(table))
			this.limits.put(table, limit);

		limit.put("LIMIT", expression);
	}

	/**
	 * Returns null when no map exists, the table has no entry, or the entry lacks LIMIT.
	 */
	public SqlExpression getCondition(SqlTable table) {
		if (this.limits == null || !this.limits.containsKey(table))
			return null;
		Hashtable<String, Object> limit = this.limits.get(table);
		return limit.containsKey("LIMIT") ? (SqlExpression)limit.get("LIMIT") : null;
	}
  
	public IDataStatement getStatement3() {
    return statement;
  }

  public IDataConnection getConnection() {
		return statement.getConnection();
  }

	public String getUserStatementId() {
		return statement.getUserStatementId();
	}
  
	public SQLQuery getQuery() {
    return query;
  }

	public void setQuery(SQLQuery query) {
    this.query = query;
  }
  
	public QueryParameterCollection getQueryParameters() {
    return parameters;
  }

	public void setQueryParameters(QueryParameterCollection parameters) {
  }


  
	public void close() throws Exception { }

	public int getTimeout() {
		return statement.getTimeout();
	}

	public void setTimeout(int v) {
		statement.setTimeout(v);
	}

	public boolean getQueryPassThrough() {
		return statement.getQueryPassThrough();
	}

	public void setQueryPassThrough(boolean queryPassThrough) {
		statement.setQueryPassThrough(queryPassThrough);
	}

	public IDataStatement getOriginalStatement() {
		return statement;
	}

	public void setContext(StatementPlan context) {
		this.options = context;
	}

	public StatementPlan getContext() {
		return this.options;
	}

	public boolean isDistinct() {
		return this.options != null;
	}

	public void setTable(SqlTable table) {
		this.table = table;
	}

	public SqlTable getTable() {
		return this.table;
	}

	/**
	 * Keys are stored lower-cased so getColumn lookups ignore case.
	 */
	public void putColumn(String k, Variable v) {
		if (this.variables == null)
			this.variables = new Hashtable<String, Variable>();
		this.variables.put(k.toLowerCase(), v);
	}

	private Variable findVariable(String n) {
		return (statement instanceof QueryRequest) ? ((QueryRequest)statement).getColumn(n) :
		null;
	}

	/**
	 * Looks in this wrapper's variables first, then asks the wrapped QueryRequest, passing the
	 * name as given when there is no local map and lower-cased otherwise; returns null when the
	 * wrapped statement is not a QueryRequest.
	 */
	public Variable getColumn(String k) {
		if (this.variables == null)
			return findVariable(k);
		String kk = k.toLowerCase();
		return (this.variables.containsKey(kk)) ? this.variables.get(kk) :
			findVariable(kk);
	}

	public String[] getContextVariableNames() {
		return this.statement.getContextVariableNames();
	}

	public String getContextVariableValue(String name) {
		return this.statement.getContextVariableValue(name);
	}

	public void setContextVariable(String name, String value) {
		this.statement.setContextVariable(name, value);
	}

	public DataStatementStateStore getStateStore() {
		return this.statement.getStateStore();
	}
}
