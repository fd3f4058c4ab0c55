package cdata.sql;

/**
 * Statement whose whole body is a single query string kept as given; it has no tables or columns
 * to visit.
 */
public class SqlMetaQueryStatement extends SqlStatement {

	private String query;
	private String keyword;

	public SqlMetaQueryStatement(String query, Dialect dialect) {
		super(dialect);
		this.query = query;
	}

	public SqlMetaQueryStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
		super(dialect);

		// Keeps the leading keyword and the next token's value as the query text, then requires
		// the statement to end.
		this.keyword = tokenizer.NextToken().Value.toUpperCase();
		this.query = tokenizer.NextToken().Value;

		SqlParser.parseStatementEnd(this, tokenizer);
	}

	private SqlMetaQueryStatement(Dialect dialect) {
		super(dialect);
	}

	public String getQuery() {
		return query;
	}

	/**
	 * The keyword the statement starts with, such as MEMORYQUERY or LOADMEMORY.
	 */
	public String getKeyword() {
		return keyword;
	}

	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception {
		// do nothing
	}

	@Override
	public Object clone() {
		// Null dialect is fine because copyFrom copies the base state and the query string.
		SqlMetaQueryStatement retObj = new SqlMetaQueryStatement((Dialect) null);
		retObj.copyFrom(this);
		return retObj;
	}

	@Override
	protected void copyFrom(SqlStatement stmt) {
		super.copyFrom(stmt);
		SqlMetaQueryStatement rhs = (SqlMetaQueryStatement) stmt;
		this.query = rhs.query;
		this.keyword = rhs.keyword;
	}
}
