package cdata.sql;

import java.text.MessageFormat;

/**
 * INSERT or UPSERT: INTO table [(columns)] VALUES (...)[, (...)] or a query. Every row of VALUES
 * is kept in getValues; with a column list and a single row, each column also carries its value.
 */
public class SqlXsertStatement extends SqlStatement
{
	protected String keyword = "INSERT";
	private SqlCollection<SqlExpression[]> values = new SqlCollection<SqlExpression[]>();
	private SqlQueryStatement select;

	public SqlXsertStatement(Dialect dialect)
	{
		super(dialect);
	}

	public SqlXsertStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		super(dialect);
		keyword = tokenizer.NextToken().Value.toUpperCase();
		if (tokenizer.LookaheadToken2().equals("INTO"))
			tokenizer.NextToken();
		SqlTable target = SqlParser.parseTable(tokenizer, dialect);
		if (target.getName() == null || target.getName().isEmpty())
			throw tokenizer.MalformedSql("Expected table name but statement ended prematurely.");
		setTable(target);
		SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
		if (tokenizer.LookaheadToken2().Kind == TokenKind.Open && !SqlParser.isQueryAhead(tokenizer)) {
			tokenizer.NextToken();
			columns = SqlParser.parseColumnList(tokenizer, this);
			tokenizer.EnsureNextToken(")");
		}
		if (SqlParser.isQueryAhead(tokenizer)) {
			select = SqlParser.parseQuery(tokenizer, dialect);
			getParameterList().addAll(select.getParameterList());
		} else {
			tokenizer.EnsureNextToken("VALUES");
			do {
				tokenizer.EnsureNextToken("(");
				SqlCollection<SqlExpression> row = new SqlCollection<SqlExpression>();
				do {
					row.add(SqlParser.parseExpression(tokenizer, this));
				} while (SqlParser.acceptComma(tokenizer));
				tokenizer.EnsureNextToken(")");
				if (!columns.isEmpty() && row.size() != columns.size())
					throw tokenizer.MalformedSql("VALUES clause does not match with columns list.");
				values.add(row.toArray(new SqlExpression[0]));
			} while (SqlParser.acceptComma(tokenizer));
			if (values.size() == 1 && !columns.isEmpty()) {
				SqlExpression[] row = values.get(0);
				for (int i = 0; i < columns.size(); i++) {
					SqlColumn column = columns.get(i);
					columns.set(i, new SqlGeneralColumn(column.getTable(), column.getColumnName(), row[i]));
				}
			}
		}
		setColumns(columns);
		if (select != null && !columns.isEmpty() && select.getColumns().size() != columns.size()
				&& !select.isAsteriskQuery())
			throw tokenizer.MalformedSql(MessageFormat.format("The query returns {0} columns but {1} are listed.",
				select.getColumns().size(), columns.size()));
	}

	public SqlCollection<SqlExpression[]> getValues()
	{
		return values;
	}

	public void setValues(SqlCollection<SqlExpression[]> values)
	{
		this.values = values;
	}

	/**
	 * The query whose rows are inserted, or null for VALUES.
	 */
	public SqlQueryStatement getSelect()
	{
		return select;
	}

	public void setSelect(SqlQueryStatement select)
	{
		this.select = select;
	}

	public String getKeyword()
	{
		return keyword;
	}

	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception
	{
		super.accept(visitor);
		if (select != null)
			select.accept(visitor);
	}

	@Override
	protected void copyFrom(SqlStatement other)
	{
		super.copyFrom(other);
		SqlXsertStatement xsert = (SqlXsertStatement) other;
		keyword = xsert.keyword;
		values = new SqlCollection<SqlExpression[]>();
		for (SqlExpression[] row : xsert.values) {
			SqlExpression[] copy = new SqlExpression[row.length];
			for (int i = 0; i < row.length; i++)
				copy[i] = SqlExpression.cloneOf(row[i]);
			values.add(copy);
		}
		select = xsert.select == null ? null : (SqlQueryStatement) xsert.select.clone();
	}
}
