package cdata.sql;

import JalraTor.ColumnNormalizer;
import JalraTor.ConnectorException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Parses SQL text into a statement tree, and holds the statement with its original text and
 * kind. Parse never throws on bad SQL: the statement is then null, the kind UNPARSED and the
 * error is kept in failedParseException.
 */
public class SqlParser
{
	private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(
		"SELECT", "FROM", "WHERE", "GROUP", "HAVING", "ORDER", "LIMIT", "OFFSET", "FETCH", "UNION", "EXCEPT",
		"INTERSECT", "MINUS", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "NATURAL", "ON", "USING",
		"AND", "OR", "NOT", "AS", "INTO", "VALUES", "SET", "WHEN", "THEN", "ELSE", "END", "IS", "IN", "LIKE",
		"BETWEEN", "APPLY", "PIVOT", "UNPIVOT", "WITH", "FOR", "BY", "OPTION", "CASE", "ESCAPE", "ASC", "DESC",
		"NULLS", "WINDOW", "QUALIFY", "RETURNING", "OUTPUT"));
	private static final Set<String> DATE_PART_FUNCTIONS = new HashSet<String>(Arrays.asList("TIMESTAMPADD", "TIMESTAMPDIFF", "EXTRACT"));

	private final String original;
	private final SqlStatement statement;
	private final StatementType statementType;
	public Exception failedParseException;

	public SqlParser(String original, SqlStatement statement, StatementType statementType)
	{
		this.original = original;
		this.statement = statement;
		this.statementType = statementType;
	}

	public SqlParser(SqlStatement statement)
	{
		this(null, statement, typeOf(statement));
	}

	/**
	 * A copy with its own statement tree, which the caller may rewrite without touching this one.
	 */
	@Override
	public Object clone()
	{
		SqlParser copy = new SqlParser(original, statement == null ? null : (SqlStatement) statement.clone(), statementType);
		copy.failedParseException = failedParseException;
		return copy;
	}

	public static SqlParser Parse(String sql)
	{
		return Parse(sql, null);
	}

	/**
	 * Parses one statement; a trailing semicolon is allowed.
	 */
	public static SqlParser Parse(String sql, Dialect dialect)
	{
		SqlTokenizer tokenizer = new SqlTokenizer(sql);
		try {
			SqlStatement statement = parseStatement(tokenizer, dialect);
			parseStatementEnd(statement, tokenizer);
			return new SqlParser(sql, statement, typeOf(statement));
		} catch (Exception ex) {
			SqlParser parser = new SqlParser(sql, null, StatementType.UNPARSED);
			parser.failedParseException = ex;
			return parser;
		}
	}

	public static SqlParser[] ParseAll(String sql)
	{
		return ParseAll(sql, null);
	}

	/**
	 * Parses a batch of statements separated by semicolons. A statement that fails to parse is
	 * kept as an UNPARSED parser with its own text, and parsing goes on after the next semicolon.
	 */
	public static SqlParser[] ParseAll(String sql, Dialect dialect)
	{
		List<SqlParser> parsers = new ArrayList<SqlParser>();
		SqlTokenizer tokenizer = new SqlTokenizer(sql);
		while (true) {
			try {
				while (tokenizer.LookaheadToken2().Kind == TokenKind.Semicolon)
					tokenizer.NextToken();
				if (tokenizer.EOF())
					break;
				tokenizer.MarkStart();
				int start = tokenizer.currentPosition();
				try {
					SqlStatement statement = parseStatement(tokenizer, dialect);
					SqlToken next = tokenizer.LookaheadToken2();
					if (!next.IsEmpty() && next.Kind != TokenKind.Semicolon)
						throw tokenizer.MalformedSql(MessageFormat.format("Unexpected ''{0}'' at position {1}.", next.Value, next.Position));
					parsers.add(new SqlParser(tokenizer.GetStatementText(), statement, typeOf(statement)));
				} catch (Exception ex) {
					tokenizer.Backtrack(start);
					skipToSemicolon(tokenizer);
					SqlParser parser = new SqlParser(tokenizer.GetStatementText(), null, StatementType.UNPARSED);
					parser.failedParseException = ex;
					parsers.add(parser);
				}
			} catch (ConnectorException ex) {
				SqlParser parser = new SqlParser(sql.substring(tokenizer.currentPosition()), null, StatementType.UNPARSED);
				parser.failedParseException = ex;
				parsers.add(parser);
				break;
			}
		}
		return parsers.toArray(new SqlParser[0]);
	}

	private static void skipToSemicolon(SqlTokenizer tokenizer) throws ConnectorException
	{
		while (true) {
			SqlToken token = tokenizer.LookaheadToken2();
			if (token.IsEmpty() || token.Kind == TokenKind.Semicolon)
				return;
			tokenizer.NextToken();
		}
	}

	/**
	 * Applies the enabled normalizations to the statement in place, looking up metadata through
	 * the connection when one is given. A normalization error is thrown.
	 */
	public void normalize(NormalizationOption options, IDataConnection connection) throws Exception
	{
		if (statement == null || options == null)
			return;
		ColumnNormalizer normalizer = new ColumnNormalizer();
		normalizer.normalize(options, statement, connection);
		if (normalizer.getError() != null)
			throw normalizer.getError();
	}

	public static void normalize(SqlParser parser, IDataConnection connection, NormalizationOption options) throws Exception
	{
		parser.normalize(options, connection);
	}

	static StatementType typeOf(SqlStatement statement)
	{
		if (statement == null)
			return StatementType.UNKNOWN;
		if (statement instanceof SqlSelectIntoStatement)
			return StatementType.SELECTINTO;
		if (statement instanceof SqlQueryStatement)
			return StatementType.SELECT;
		if (statement instanceof SqlUpsertStatement)
			return StatementType.UPSERT;
		if (statement instanceof SqlInsertStatement)
			return StatementType.INSERT;
		if (statement instanceof SqlUpdateStatement)
			return StatementType.UPDATE;
		if (statement instanceof SqlDeleteStatement)
			return StatementType.DELETE;
		if (statement instanceof SqlMergeStatement)
			return StatementType.MERGE;
		if (statement instanceof SqlCreateTableStatement || statement instanceof SqlCreateViewStatement)
			return StatementType.CREATE;
		if (statement instanceof SqlDropStatement)
			return StatementType.DROP;
		if (statement instanceof SqlAlterTableStatement)
			return StatementType.ALTERTABLE;
		if (statement instanceof SqlExecStatement)
			return StatementType.EXEC;
		if (statement instanceof SqlCallSPStatement)
			return ((SqlCallSPStatement) statement).isEscaped() ? StatementType.SP : StatementType.CALL;
		if (statement instanceof SqlCacheStatement)
			return StatementType.CACHE;
		if (statement instanceof SqlReplicateStatement)
			return StatementType.REPLICATE;
		if (statement instanceof SqlCheckCacheStatement)
			return StatementType.CHECKCACHE;
		if (statement instanceof SqlGetDeletedStatement)
			return StatementType.GETDELETED;
		return StatementType.UNKNOWN;
	}

	/**
	 * The SQL text: as parsed, or for a parser made from a statement, the statement written out.
	 */
	public String getOriginal()
	{
		if (original == null && statement != null) {
			try {
				return SqlBuilder.createBuilder(statement.getDialectProcessor()).build(statement);
			} catch (Exception ex) {
				return null;
			}
		}
		return original;
	}

	public SqlStatement getStatement()
	{
		return statement;
	}

	public StatementType getStatementType()
	{
		return statementType;
	}

	public Exception getFailedParseException()
	{
		return failedParseException;
	}

	public boolean IsStoredProcedure()
	{
		return statementType == StatementType.SP || statementType == StatementType.CALL || statementType == StatementType.EXEC;
	}

	private <T> T as(Class<T> type)
	{
		return type.isInstance(statement) ? type.cast(statement) : null;
	}

	public SqlQueryStatement getSelect()
	{
		return as(SqlQueryStatement.class);
	}

	public SqlInsertStatement getInsert()
	{
		return statement instanceof SqlUpsertStatement ? null : as(SqlInsertStatement.class);
	}

	public SqlUpsertStatement getUpsert()
	{
		return as(SqlUpsertStatement.class);
	}

	public SqlUpdateStatement getUpdate()
	{
		return as(SqlUpdateStatement.class);
	}

	public SqlDeleteStatement getDelete()
	{
		return as(SqlDeleteStatement.class);
	}

	public SqlMergeStatement getMerge()
	{
		return as(SqlMergeStatement.class);
	}

	public SqlDropStatement getDrop()
	{
		return as(SqlDropStatement.class);
	}

	public SqlCreateTableStatement getCreateTable()
	{
		return as(SqlCreateTableStatement.class);
	}

	public SqlAlterTableStatement getAlterTable()
	{
		return as(SqlAlterTableStatement.class);
	}

	public SqlCreateViewStatement getCreateView()
	{
		return as(SqlCreateViewStatement.class);
	}

	public SqlAlterViewStatement getAlterView()
	{
		return as(SqlAlterViewStatement.class);
	}

	public SqlExecStatement getExec()
	{
		return as(SqlExecStatement.class);
	}

	public SqlCallSPStatement getCallable()
	{
		return as(SqlCallSPStatement.class);
	}

	public SqlCacheStatement getCache()
	{
		return as(SqlCacheStatement.class);
	}

	public SqlReplicateStatement getReplicate()
	{
		return as(SqlReplicateStatement.class);
	}

	public SqlCheckCacheStatement getCheckCache()
	{
		return as(SqlCheckCacheStatement.class);
	}

	public SqlGetDeletedStatement getGetDeleted()
	{
		return as(SqlGetDeletedStatement.class);
	}

	public SqlResetStatement getReset()
	{
		return as(SqlResetStatement.class);
	}

	public SqlMetaQueryStatement getMetaQuery()
	{
		SqlMetaQueryStatement query = as(SqlMetaQueryStatement.class);
		return query != null && !"MEMORYQUERY".equals(query.getKeyword()) && !"LOADMEMORY".equals(query.getKeyword()) ? query : null;
	}

	public SqlMetaQueryStatement getMemoryQuery()
	{
		SqlMetaQueryStatement query = as(SqlMetaQueryStatement.class);
		return query != null && "MEMORYQUERY".equals(query.getKeyword()) ? query : null;
	}

	public SqlMetaQueryStatement getLoadMemoryQuery()
	{
		SqlMetaQueryStatement query = as(SqlMetaQueryStatement.class);
		return query != null && "LOADMEMORY".equals(query.getKeyword()) ? query : null;
	}

	public SqlKillStatement getKill()
	{
		return as(SqlKillStatement.class);
	}

	public SqlTransactionStatement getCommit()
	{
		SqlTransactionStatement transaction = as(SqlTransactionStatement.class);
		return transaction != null && transaction.isCommit() ? transaction : null;
	}

	public SqlTransactionStatement getRollback()
	{
		SqlTransactionStatement transaction = as(SqlTransactionStatement.class);
		return transaction != null && transaction.isRollback() ? transaction : null;
	}

	public SqlSchemaStatement getCreateSchema()
	{
		SqlSchemaStatement schema = as(SqlSchemaStatement.class);
		return schema != null && schema.isCreate() ? schema : null;
	}

	public SqlSchemaStatement getDropSchema()
	{
		SqlSchemaStatement schema = as(SqlSchemaStatement.class);
		return schema != null && !schema.isCreate() ? schema : null;
	}

	public SqlUseStatement getUseStatement()
	{
		return as(SqlUseStatement.class);
	}

	public SqlNativeExecuteStatement getNativeExecuteStatement()
	{
		return as(SqlNativeExecuteStatement.class);
	}

	public SqlXmlStatement getXml()
	{
		return as(SqlXmlStatement.class);
	}

	// ---- statements ----

	/**
	 * Parses the statement that starts at the tokenizer's position. The dialect gets the first
	 * chance to read a statement of its own.
	 */
	public static SqlStatement parseStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		if (tokenizer.EOF())
			throw tokenizer.MalformedSql("Empty statement.");
		if (dialect != null) {
			int start = tokenizer.currentPosition();
			SqlStatement own = dialect.parse(tokenizer);
			if (own != null)
				return own;
			tokenizer.Backtrack(start);
		}
		SqlToken token = tokenizer.LookaheadToken2();
		String word = token.Kind == TokenKind.Identifier && !token.WasQuoted ? token.Value.toUpperCase(Locale.ROOT) : token.Value;
		if (token.Kind == TokenKind.Operator && "{".equals(word))
			return parseEscapedCall(tokenizer, dialect);
		switch (word) {
			case "SELECT":
			case "WITH":
			case "(": {
				SqlQueryStatement query = parseQuery(tokenizer, dialect);
				if (query instanceof SqlSelectStatement && ((SqlSelectStatement) query).getIntoTable() != null)
					return new SqlSelectIntoStatement((SqlSelectStatement) query);
				return query;
			}
			case "INSERT":
				return new SqlInsertStatement(tokenizer, dialect);
			case "UPSERT":
				return new SqlUpsertStatement(tokenizer, dialect);
			case "UPDATE":
				return new SqlUpdateStatement(tokenizer, dialect);
			case "DELETE":
				return new SqlDeleteStatement(tokenizer, dialect);
			case "MERGE":
				return new SqlMergeStatement(tokenizer, dialect);
			case "CREATE":
				return parseCreate(tokenizer, dialect);
			case "ALTER":
				return parseAlter(tokenizer, dialect);
			case "DROP": {
				int start = tokenizer.currentPosition();
				tokenizer.NextToken();
				boolean schema = tokenizer.LookaheadToken2().equals("SCHEMA");
				tokenizer.Backtrack(start);
				return schema ? new SqlSchemaStatement(tokenizer, dialect) : new SqlDropStatement(tokenizer, dialect);
			}
			case "EXEC":
			case "EXECUTE":
				return new SqlExecStatement(tokenizer, dialect);
			case "CALL":
				return new SqlCallSPStatement(tokenizer, dialect, false);
			case "USE":
				return new SqlUseStatement(tokenizer, dialect);
			case "CACHE":
				return new SqlCacheStatement(tokenizer, dialect);
			case "REPLICATE":
				return new SqlReplicateStatement(tokenizer, dialect);
			case "CHECKCACHE":
				return new SqlCheckCacheStatement(tokenizer, dialect);
			case "GETDELETED":
				return new SqlGetDeletedStatement(tokenizer, dialect);
			case "RESET":
				return new SqlResetStatement(tokenizer, dialect);
			case "METAQUERY":
			case "MEMORYQUERY":
			case "LOADMEMORY":
				return new SqlMetaQueryStatement(tokenizer, dialect);
			case "KILL":
				return new SqlKillStatement(tokenizer, dialect);
			case "COMMIT":
			case "ROLLBACK":
				return new SqlTransactionStatement(tokenizer, dialect);
			case "NATIVEEXECUTE":
				return new SqlNativeExecuteStatement(tokenizer, dialect);
			case "<": {
				String xml = tokenizer.getInputText().substring(token.Position).trim();
				tokenizer.Backtrack(tokenizer.getInputText().length());
				return new SqlXmlStatement(xml, dialect);
			}
			default:
				throw tokenizer.MalformedSql(MessageFormat.format("Unknown token {0} encountered during parsing at position {1}.",
					token.Value, token.Position));
		}
	}

	/**
	 * {CALL name(args)} or {? = CALL name(args)}, the JDBC escape for a procedure call.
	 */
	private static SqlStatement parseEscapedCall(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		SqlToken open = tokenizer.NextToken();
		String close = "{".equals(open.Value) ? "}" : ")";
		SqlCallSPStatement call;
		if (tokenizer.LookaheadToken2().IsParameter()) {
			SqlValueExpression result = new SqlValueExpression(tokenizer.NextToken().Value);
			tokenizer.EnsureNextToken("=");
			call = new SqlCallSPStatement(tokenizer, dialect, true);
			call.setReturnParameter(result);
		} else {
			call = new SqlCallSPStatement(tokenizer, dialect, true);
		}
		tokenizer.EnsureNextToken(close);
		return call;
	}

	private static SqlStatement parseCreate(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		int start = tokenizer.currentPosition();
		tokenizer.EnsureNextToken("CREATE");
		SqlToken next = tokenizer.NextToken();
		if (next.equals("OR")) {
			tokenizer.EnsureNextToken("REPLACE");
			next = tokenizer.NextToken();
		}
		if (next.equals("LOCAL") || next.equals("TEMP") || next.equals("TEMPORARY") || next.equals("GLOBAL"))
			next = tokenizer.NextToken();
		tokenizer.Backtrack(start);
		if (next.equals("VIEW"))
			return new SqlCreateViewStatement(tokenizer, dialect);
		if (next.equals("TABLE"))
			return new SqlCreateTableStatement(tokenizer, dialect);
		if (next.equals("SCHEMA"))
			return new SqlSchemaStatement(tokenizer, dialect);
		throw tokenizer.MalformedSql(MessageFormat.format("CREATE {0} is not supported.", next.Value));
	}

	private static SqlStatement parseAlter(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		int start = tokenizer.currentPosition();
		tokenizer.EnsureNextToken("ALTER");
		SqlToken next = tokenizer.NextToken();
		if (next.equals("LOCAL"))
			next = tokenizer.NextToken();
		tokenizer.Backtrack(start);
		if (next.equals("VIEW"))
			return new SqlAlterViewStatement(tokenizer, dialect);
		if (next.equals("TABLE"))
			return new SqlAlterTableStatement(tokenizer, dialect);
		throw tokenizer.MalformedSql(MessageFormat.format("ALTER {0} is not supported.", next.Value));
	}

	/**
	 * Requires the statement to end here, allowing one trailing semicolon.
	 */
	public static void parseStatementEnd(SqlStatement statement, SqlTokenizer tokenizer) throws ConnectorException
	{
		if (tokenizer.LookaheadToken2().Kind == TokenKind.Semicolon)
			tokenizer.NextToken();
		if (!tokenizer.EOF()) {
			SqlToken next = tokenizer.LookaheadToken2();
			throw tokenizer.MalformedSql(MessageFormat.format("Unexpected ''{0}'' at position {1}.", next.Value, next.Position));
		}
	}

	// ---- queries ----

	/**
	 * Whether a query starts here: SELECT, WITH, or parentheses around one.
	 */
	public static boolean isQueryAhead(SqlTokenizer tokenizer) throws ConnectorException
	{
		int start = tokenizer.currentPosition();
		try {
			SqlToken token = tokenizer.NextToken();
			while (token.Kind == TokenKind.Open)
				token = tokenizer.NextToken();
			return token.equals("SELECT") || token.equals("WITH");
		} finally {
			tokenizer.Backtrack(start);
		}
	}

	/**
	 * [WITH ...] query [UNION | EXCEPT | INTERSECT query]... [ORDER BY] [LIMIT/OFFSET].
	 */
	public static SqlQueryStatement parseQuery(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		SqlCollection<SqlCommonTableExpression> with = null;
		if (tokenizer.LookaheadToken2().equals("WITH"))
			with = parseWithClause(tokenizer, dialect);
		SqlQueryStatement query = parseQueryTerm(tokenizer, dialect);
		while (true) {
			SqlToken token = tokenizer.LookaheadToken2();
			UnionType type;
			if (token.equals("UNION")) {
				tokenizer.NextToken();
				if (tokenizer.LookaheadToken2().equals("ALL")) {
					tokenizer.NextToken();
					type = UnionType.UNION_ALL;
				} else {
					if (tokenizer.LookaheadToken2().equals("DISTINCT"))
						tokenizer.NextToken();
					type = UnionType.UNION;
				}
			} else if (token.equals("EXCEPT") || token.equals("MINUS")) {
				tokenizer.NextToken();
				type = UnionType.EXCEPT;
			} else if (token.equals("INTERSECT")) {
				tokenizer.NextToken();
				type = UnionType.INTERSECT;
			} else {
				break;
			}
			SqlQueryStatement right = parseQueryTerm(tokenizer, dialect);
			SqlSelectUnionStatement union = new SqlSelectUnionStatement(query, type, right, dialect);
			union.getParameterList().addAll(query.getParameterList());
			union.getParameterList().addAll(right.getParameterList());
			moveTrailingClauses(right, union);
			query = union;
		}
		if (query instanceof SqlSelectUnionStatement)
			parseQueryTail(tokenizer, query);
		if (with != null) {
			query.setWithClause(with);
			SqlCollection<SqlValueExpression> parameters = new SqlCollection<SqlValueExpression>();
			for (SqlCommonTableExpression cte : with)
				parameters.addAll(cte.getQuery().getParameterList());
			parameters.addAll(query.getParameterList());
			query.setParameterList(parameters);
		}
		return query;
	}

	/**
	 * ORDER BY, LIMIT and OFFSET written after the last query of a set operation belong to the
	 * whole, unless that query was in parentheses.
	 */
	private static void moveTrailingClauses(SqlQueryStatement last, SqlSelectUnionStatement union)
	{
		if (!(last instanceof SqlSelectStatement) || ((SqlSelectStatement) last).isParenthesized())
			return;
		union.setOrderBy(last.getOrderBy());
		union.setLimitExpr(last.getLimitExpr());
		union.setOffsetExpr(last.getOffsetExpr());
		last.setOrderBy(new SqlCollection<SqlOrderSpec>());
		last.setLimitExpr(null);
		last.setOffsetExpr(null);
	}

	private static SqlCollection<SqlCommonTableExpression> parseWithClause(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		tokenizer.EnsureNextToken("WITH");
		if (tokenizer.LookaheadToken2().equals("RECURSIVE"))
			tokenizer.NextToken();
		SqlCollection<SqlCommonTableExpression> ctes = new SqlCollection<SqlCommonTableExpression>();
		do {
			String name = identifierName(tokenizer.NextIdentifier(), dialect);
			SqlCollection<String> columns = null;
			if (tokenizer.LookaheadToken2().Kind == TokenKind.Open) {
				tokenizer.NextToken();
				columns = new SqlCollection<String>();
				do {
					columns.add(identifierName(tokenizer.NextIdentifier(), dialect));
				} while (acceptComma(tokenizer));
				tokenizer.EnsureNextToken(")");
			}
			tokenizer.EnsureNextToken("AS");
			tokenizer.EnsureNextToken("(");
			SqlQueryStatement query = parseQuery(tokenizer, dialect);
			tokenizer.EnsureNextToken(")");
			ctes.add(new SqlCommonTableExpression(name, columns, query));
		} while (acceptComma(tokenizer));
		return ctes;
	}

	private static SqlQueryStatement parseQueryTerm(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		if (tokenizer.LookaheadToken2().Kind == TokenKind.Open) {
			tokenizer.NextToken();
			SqlQueryStatement inner = parseQuery(tokenizer, dialect);
			tokenizer.EnsureNextToken(")");
			if (inner instanceof SqlSelectStatement)
				((SqlSelectStatement) inner).setParenthesized(true);
			return inner;
		}
		return parseSelect(tokenizer, dialect);
	}

	private static SqlSelectStatement parseSelect(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		SqlSelectStatement select = new SqlSelectStatement(dialect);
		tokenizer.EnsureNextToken("SELECT");
		if (tokenizer.LookaheadToken2().equals("DISTINCT")) {
			tokenizer.NextToken();
			select.setDistinct(true);
		} else if (tokenizer.LookaheadToken2().equals("ALL")) {
			tokenizer.NextToken();
		}
		if (tokenizer.LookaheadToken2().equals("TOP")) {
			tokenizer.NextToken();
			boolean parenthesized = tokenizer.LookaheadToken2().Kind == TokenKind.Open;
			if (parenthesized)
				tokenizer.NextToken();
			select.setLimitExpr(parseTerm(tokenizer, select));
			if (parenthesized)
				tokenizer.EnsureNextToken(")");
		}
		select.setColumns(parseSelectList(tokenizer, select));
		if (tokenizer.LookaheadToken2().equals("INTO")) {
			tokenizer.NextToken();
			select.setIntoTable(parseTable(tokenizer, dialect));
		}
		if (tokenizer.LookaheadToken2().equals("FROM")) {
			tokenizer.NextToken();
			parseFromClause(dialect, select, tokenizer);
		}
		select.setCriteria(parseWhereClause(tokenizer, select));
		if (tokenizer.LookaheadToken2().equals("GROUP")) {
			tokenizer.NextToken();
			boolean each = false;
			if (tokenizer.LookaheadToken2().equals("EACH")) {
				tokenizer.NextToken();
				each = true;
			}
			tokenizer.EnsureNextToken("BY");
			SqlCollection<SqlExpression> groupBy = new SqlCollection<SqlExpression>();
			do {
				groupBy.add(parseExpression(tokenizer, select));
			} while (acceptComma(tokenizer));
			select.setGroupByClause(groupBy, each);
		}
		if (tokenizer.LookaheadToken2().equals("HAVING")) {
			tokenizer.NextToken();
			select.setHavingClause(asCondition(tokenizer, parseExpression(tokenizer, select)));
		}
		parseQueryTail(tokenizer, select);
		if (tokenizer.LookaheadToken2().equals("OPTION")) {
			tokenizer.NextToken();
			int start = tokenizer.currentPosition();
			skipParenthesized(tokenizer);
			select.setOption(tokenizer.getInputText().substring(start, tokenizer.currentPosition()).trim());
		}
		return select;
	}

	/**
	 * ORDER BY, then LIMIT n [OFFSET m], LIMIT m, n, or OFFSET m [ROWS] [FETCH FIRST n ROWS ONLY].
	 */
	private static void parseQueryTail(SqlTokenizer tokenizer, SqlQueryStatement query) throws Exception
	{
		if (tokenizer.LookaheadToken2().equals("ORDER")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextToken("BY");
			query.setOrderBy(parseOrderList(tokenizer, query));
		}
		if (tokenizer.LookaheadToken2().equals("LIMIT")) {
			tokenizer.NextToken();
			SqlExpression first = parseTerm(tokenizer, query);
			if (acceptComma(tokenizer)) {
				query.setOffsetExpr(first);
				query.setLimitExpr(parseTerm(tokenizer, query));
			} else {
				query.setLimitExpr(first);
			}
		}
		if (tokenizer.LookaheadToken2().equals("OFFSET")) {
			tokenizer.NextToken();
			SqlExpression offset = parseTerm(tokenizer, query);
			boolean rows = false;
			if (tokenizer.LookaheadToken2().equals("ROWS") || tokenizer.LookaheadToken2().equals("ROW")) {
				tokenizer.NextToken();
				rows = true;
			}
			if (tokenizer.LookaheadToken2().equals("FETCH")) {
				SqlOffsetFetch offsetFetch = new SqlOffsetFetch(offset, rows);
				parseFetch(tokenizer, query, offsetFetch);
				query.setOffsetFetch(offsetFetch);
			} else {
				query.setOffsetExpr(offset);
			}
		} else if (tokenizer.LookaheadToken2().equals("FETCH")) {
			SqlOffsetFetch offsetFetch = new SqlOffsetFetch(null, false);
			parseFetch(tokenizer, query, offsetFetch);
			query.setLimitExpr(offsetFetch.getFetchExpr());
		}
	}

	private static void parseFetch(SqlTokenizer tokenizer, SqlStatement owner, SqlOffsetFetch offsetFetch) throws Exception
	{
		tokenizer.EnsureNextToken("FETCH");
		boolean first = tokenizer.NextToken().equals("FIRST");
		SqlExpression count = parseTerm(tokenizer, owner);
		boolean rows = tokenizer.NextToken().equals("ROWS");
		tokenizer.EnsureNextToken("ONLY");
		offsetFetch.setFetchExpr(count, first, rows);
	}

	private static SqlCollection<SqlOrderSpec> parseOrderList(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		SqlCollection<SqlOrderSpec> specs = new SqlCollection<SqlOrderSpec>();
		do {
			SqlExpression expr = parseExpression(tokenizer, owner);
			SortOrder order = SortOrder.Asc;
			if (tokenizer.LookaheadToken2().equals("ASC")) {
				tokenizer.NextToken();
			} else if (tokenizer.LookaheadToken2().equals("DESC")) {
				tokenizer.NextToken();
				order = SortOrder.Desc;
			}
			boolean hasNulls = false;
			boolean nullsFirst = false;
			if (tokenizer.LookaheadToken2().equals("NULLS")) {
				tokenizer.NextToken();
				hasNulls = true;
				nullsFirst = tokenizer.NextToken().equals("FIRST");
			}
			specs.add(new SqlOrderSpec(expr, order, nullsFirst, hasNulls));
		} while (acceptComma(tokenizer));
		return specs;
	}

	private static SqlCollection<SqlColumn> parseSelectList(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
		do {
			columns.add(parseSelectItem(tokenizer, owner));
		} while (acceptComma(tokenizer));
		return columns;
	}

	private static SqlColumn parseSelectItem(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		SqlToken token = tokenizer.LookaheadToken2();
		if (token.Kind == TokenKind.Operator && "*".equals(token.Value)) {
			tokenizer.NextToken();
			return new SqlWildcardColumn(null);
		}
		SqlExpression expr = parseExpression(tokenizer, owner);
		String alias = parseAlias(tokenizer, owner.getDialectProcessor());
		return toColumn(tokenizer, expr, alias);
	}

	/**
	 * The column that a select-list expression becomes, with its alias.
	 */
	static SqlColumn toColumn(SqlTokenizer tokenizer, SqlExpression expr, String alias) throws ConnectorException
	{
		if (expr instanceof SqlColumn) {
			SqlColumn column = (SqlColumn) expr;
			if (alias != null) {
				column.alias = alias;
				column.hasAlias = true;
			}
			return column;
		}
		if (expr instanceof SqlValueExpression)
			return new SqlConstantColumn(alias, (SqlValueExpression) expr, alias != null);
		if (expr instanceof SqlOperationExpression)
			return new SqlOperationColumn(alias, (SqlOperationExpression) expr, alias != null);
		if (expr instanceof SqlSubQueryExpression)
			return new SqlSubQueryColumn(alias, (SqlSubQueryExpression) expr);
		SqlCollection<SqlExpression> args = new SqlCollection<SqlExpression>();
		args.add(expr);
		if (expr instanceof SqlConditionNode)
			return new SqlFormulaColumn("PREDICT", alias, args, alias != null, null);
		throw tokenizer.MalformedSql("The expression cannot be used as a column.");
	}

	/**
	 * [AS] alias, where an unquoted alias may not be a keyword that continues the statement.
	 */
	static String parseAlias(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		SqlToken token = tokenizer.LookaheadToken2();
		if (token.equals("AS")) {
			tokenizer.NextToken();
			token = tokenizer.NextToken();
			if (token.Kind != TokenKind.Identifier && token.Kind != TokenKind.Str)
				throw tokenizer.MalformedSql(MessageFormat.format("Expected an alias but found ''{0}''.", token.Value));
			return token.Kind == TokenKind.Str ? token.Value : identifierName(token, dialect);
		}
		if ((token.Kind == TokenKind.Identifier && (token.WasQuoted || !RESERVED.contains(token.Value.toUpperCase(Locale.ROOT))))
				|| token.Kind == TokenKind.Str) {
			tokenizer.NextToken();
			return token.Kind == TokenKind.Str ? token.Value : identifierName(token, dialect);
		}
		return null;
	}

	// ---- FROM clause ----

	/**
	 * The table list after FROM: a table reference and the joins that follow it.
	 */
	public static void parseFromClause(Dialect dialect, SqlSelectStatement select, SqlTokenizer tokenizer) throws Exception
	{
		select.setTable(parseTableWithJoins(tokenizer, select));
	}

	private static SqlTable parseTableWithJoins(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		SqlTable first = parseTableReference(tokenizer, owner);
		List<SqlJoin> joins = new ArrayList<SqlJoin>();
		while (true) {
			SqlToken token = tokenizer.LookaheadToken2();
			JoinType type;
			boolean outer = false;
			boolean each = false;
			if (token.Kind == TokenKind.Comma) {
				tokenizer.NextToken();
				joins.add(new SqlJoin(JoinType.COMMA, parseTableReference(tokenizer, owner), null, false, false));
				continue;
			}
			if (token.equals("JOIN") || token.equals("INNER")) {
				type = JoinType.INNER;
			} else if (token.equals("LEFT")) {
				type = JoinType.LEFT;
			} else if (token.equals("RIGHT")) {
				type = JoinType.RIGHT;
			} else if (token.equals("FULL")) {
				type = JoinType.FULL;
			} else if (token.equals("NATURAL")) {
				type = JoinType.NATURAL;
			} else if (token.equals("CROSS")) {
				int start = tokenizer.currentPosition();
				tokenizer.NextToken();
				boolean apply = tokenizer.LookaheadToken2().equals("APPLY");
				tokenizer.Backtrack(start);
				if (apply)
					break;
				type = JoinType.CROSS;
			} else if (token.equals("EACH")) {
				type = JoinType.INNER;
			} else {
				break;
			}
			if (!token.equals("JOIN"))
				tokenizer.NextToken();
			if (tokenizer.LookaheadToken2().equals("EACH")) {
				tokenizer.NextToken();
				each = true;
			}
			if (type == JoinType.LEFT || type == JoinType.RIGHT || type == JoinType.FULL) {
				if (tokenizer.LookaheadToken2().equals("OUTER")) {
					tokenizer.NextToken();
					outer = true;
				} else if (type == JoinType.LEFT && tokenizer.LookaheadToken2().equals("SEMI")) {
					tokenizer.NextToken();
					type = JoinType.LEFT_SEMI;
				} else if (type == JoinType.LEFT && tokenizer.LookaheadToken2().equals("ANTI")) {
					tokenizer.NextToken();
					type = JoinType.LEFT_ANTI;
				}
			} else if (type == JoinType.INNER && tokenizer.LookaheadToken2().equals("EACH")) {
				tokenizer.NextToken();
				each = true;
			}
			if (type == JoinType.INNER && token.equals("INNER") && tokenizer.LookaheadToken2().equals("EACH")) {
				tokenizer.NextToken();
				each = true;
			}
			tokenizer.EnsureNextToken("JOIN");
			SqlTable joined = parseTableReference(tokenizer, owner);
			SqlConditionNode condition = null;
			if (tokenizer.LookaheadToken2().equals("ON")) {
				tokenizer.NextToken();
				condition = asCondition(tokenizer, parseExpression(tokenizer, owner));
			} else if (tokenizer.LookaheadToken2().equals("USING")) {
				tokenizer.NextToken();
				condition = parseUsing(tokenizer, owner, first, joins, joined);
			}
			joins.add(new SqlJoin(type, joined, condition, each, outer));
		}
		SqlCrossApply crossApply = parseCrossApply(tokenizer, owner);
		return chain(first, joins, crossApply);
	}

	/**
	 * USING (a, b) becomes left.a = right.a AND left.b = right.b.
	 */
	private static SqlConditionNode parseUsing(SqlTokenizer tokenizer, SqlStatement owner, SqlTable first, List<SqlJoin> joins, SqlTable joined) throws Exception
	{
		SqlTable left = joins.isEmpty() ? first : joins.get(joins.size() - 1).getTable();
		tokenizer.EnsureNextToken("(");
		SqlConditionNode condition = null;
		do {
			String name = identifierName(tokenizer.NextIdentifier(), owner.getDialectProcessor());
			SqlCriteria equal = new SqlCriteria(new SqlGeneralColumn(qualifier(left), name), ComparisonType.EQUAL,
				new SqlGeneralColumn(qualifier(joined), name));
			condition = condition == null ? equal : new SqlCondition(condition, SqlLogicalOperator.And, equal);
		} while (acceptComma(tokenizer));
		tokenizer.EnsureNextToken(")");
		return condition;
	}

	private static SqlTable qualifier(SqlTable table)
	{
		return SqlTable.createBuilder(table.hasAlias() ? null : table.getCatalog(), table.hasAlias() ? null : table.getSchema(),
			table.getValidName()).build();
	}

	/**
	 * Links each table to the join that follows it, from the last join back to the first table.
	 */
	private static SqlTable chain(SqlTable first, List<SqlJoin> joins, SqlCrossApply crossApply)
	{
		SqlJoin next = null;
		for (int i = joins.size() - 1; i >= 0; i--) {
			SqlJoin join = joins.get(i);
			SqlTable table = rebuild(join.getTable(), next, null);
			next = new SqlJoin(join.getJoinType(), table, join.getCondition(), join.isEach(), join.hasOuter());
		}
		return rebuild(first, next, crossApply);
	}

	private static SqlTable rebuild(SqlTable table, SqlJoin join, SqlCrossApply crossApply)
	{
		if (join == null && crossApply == null)
			return table;
		return SqlTable.createBuilder(null).setParts(table.getParts()).setAlias(table.hasAlias() ? table.getAlias() : null).setJoin(join)
			.setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction())
			.setCrossApply(crossApply != null ? crossApply : table.getCrossApply()).setPivot(table.getPivot()).build();
	}

	private static SqlCrossApply parseCrossApply(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		List<Object[]> applies = new ArrayList<Object[]>();
		while (tokenizer.LookaheadToken2().equals("CROSS")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextToken("APPLY");
			SqlExpression function = parseTerm(tokenizer, owner);
			if (!(function instanceof SqlFormulaColumn))
				throw tokenizer.MalformedSql("CROSS APPLY expects a table-valued function.");
			String alias = parseAlias(tokenizer, owner.getDialectProcessor());
			SqlCollection<SqlColumnDefinition> definitions = new SqlCollection<SqlColumnDefinition>();
			if (tokenizer.LookaheadToken2().equals("WITH")) {
				tokenizer.NextToken();
				tokenizer.EnsureNextToken("(");
				do {
					definitions.add(owner.getDialectProcessor() != null
						? owner.getDialectProcessor().parseColumnDefinition(tokenizer)
						: DialectUtilities.parseColumnDefinition(tokenizer, null, null));
				} while (acceptComma(tokenizer));
				tokenizer.EnsureNextToken(")");
			}
			applies.add(new Object[] {function, alias, definitions});
		}
		SqlCrossApply next = null;
		for (int i = applies.size() - 1; i >= 0; i--) {
			Object[] apply = applies.get(i);
			@SuppressWarnings("unchecked")
			SqlCollection<SqlColumnDefinition> definitions = (SqlCollection<SqlColumnDefinition>) apply[2];
			next = new SqlCrossApply((SqlFormulaColumn) apply[0], (String) apply[1], definitions, next);
		}
		return next;
	}

	/**
	 * One table reference: a name, a nested query or join in parentheses, a table-valued
	 * function or a VALUES list, with its alias and any PIVOT or UNPIVOT.
	 */
	private static SqlTable parseTableReference(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		Dialect dialect = owner.getDialectProcessor();
		SqlTable.Builder builder;
		SqlToken token = tokenizer.LookaheadToken2();
		if (token.Kind == TokenKind.Open) {
			if (isQueryAhead(tokenizer)) {
				tokenizer.NextToken();
				SqlQueryStatement query = parseQuery(tokenizer, dialect);
				tokenizer.EnsureNextToken(")");
				collectParameters(owner, query);
				builder = SqlTable.createNestedQueryBuilder(query);
			} else {
				tokenizer.NextToken();
				SqlTable nested = parseTableWithJoins(tokenizer, owner);
				tokenizer.EnsureNextToken(")");
				builder = SqlTable.createNestedJoinBuilder(nested);
			}
		} else if (token.equals("VALUES")) {
			tokenizer.NextToken();
			SqlCollection<SqlExpression> rows = new SqlCollection<SqlExpression>();
			do {
				rows.add(parseTerm(tokenizer, owner));
			} while (acceptComma(tokenizer));
			String alias = parseAlias(tokenizer, dialect);
			SqlCollection<SqlExpression> columns = parseAliasColumns(tokenizer, owner);
			return SqlTable.createBuilder("VALUES").setAlias(alias)
				.setTableValueFunction(new SqlTableValues("VALUES", alias, rows, columns)).build();
		} else {
			SqlTable named = parseTable(tokenizer, dialect);
			builder = SqlTable.createBuilder(null).setParts(named.getParts());
			if (tokenizer.LookaheadToken2().Kind == TokenKind.Open) {
				tokenizer.NextToken();
				SqlCollection<SqlExpression> args = new SqlCollection<SqlExpression>();
				if (tokenizer.LookaheadToken2().Kind != TokenKind.Close) {
					do {
						args.add(parseExpression(tokenizer, owner));
					} while (acceptComma(tokenizer));
				}
				tokenizer.EnsureNextToken(")");
				String alias = parseAlias(tokenizer, dialect);
				SqlCollection<SqlExpression> columns = parseAliasColumns(tokenizer, owner);
				return builder.setAlias(alias).setTableValueFunction(new SqlTableValues(named.getFullName(), alias, args, columns)).build();
			}
		}
		String alias = parseAlias(tokenizer, dialect);
		builder.setAlias(alias);
		if (tokenizer.LookaheadToken2().equals("PIVOT") || tokenizer.LookaheadToken2().equals("UNPIVOT"))
			builder.setPivot(parsePivot(tokenizer, owner));
		return builder.build();
	}

	private static SqlCollection<SqlExpression> parseAliasColumns(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		if (tokenizer.LookaheadToken2().Kind != TokenKind.Open)
			return null;
		tokenizer.NextToken();
		SqlCollection<SqlExpression> columns = new SqlCollection<SqlExpression>();
		do {
			columns.add(new SqlGeneralColumn(identifierName(tokenizer.NextIdentifier(), owner.getDialectProcessor())));
		} while (acceptComma(tokenizer));
		tokenizer.EnsureNextToken(")");
		return columns;
	}

	private static SqlPIVOT parsePivot(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		PIVOTType type = tokenizer.NextToken().equals("PIVOT") ? PIVOTType.PIVOT : PIVOTType.UNPIVOT;
		tokenizer.EnsureNextToken("(");
		SqlColumn value = toColumn(tokenizer, parseExpression(tokenizer, owner), null);
		tokenizer.EnsureNextToken("FOR");
		SqlColumn pivot = toColumn(tokenizer, parseTerm(tokenizer, owner), null);
		tokenizer.EnsureNextToken("IN");
		tokenizer.EnsureNextToken("(");
		List<SqlExpression> list = new ArrayList<SqlExpression>();
		do {
			SqlExpression item = parseExpression(tokenizer, owner);
			String alias = parseAlias(tokenizer, owner.getDialectProcessor());
			list.add(alias == null ? item : toColumn(tokenizer, item, alias));
		} while (acceptComma(tokenizer));
		tokenizer.EnsureNextToken(")");
		tokenizer.EnsureNextToken(")");
		String alias = parseAlias(tokenizer, owner.getDialectProcessor());
		return new SqlPIVOT(type, value, pivot, list.toArray(new SqlExpression[0]), alias);
	}

	/**
	 * A dotted table name: name, schema.name or catalog.schema.name; longer names keep their
	 * leading parts after the first three.
	 */
	public static SqlTable parseTable(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		List<String> names = new ArrayList<String>();
		SqlToken token = tokenizer.NextToken();
		if (token.IsEmpty())
			throw tokenizer.MalformedSql("Expected table name but statement ended prematurely.");
		if (token.Kind != TokenKind.Identifier && token.Kind != TokenKind.Parameter && token.Kind != TokenKind.Str)
			throw tokenizer.MalformedSql(MessageFormat.format("Expected table name but found ''{0}''.", token.Value));
		names.add(identifierName(token, dialect));
		while (tokenizer.LookaheadToken2().Kind == TokenKind.Dot) {
			tokenizer.NextToken();
			if (tokenizer.LookaheadToken2().Kind == TokenKind.Dot) {
				names.add(null);
				continue;
			}
			names.add(identifierName(tokenizer.NextIdentifier(), dialect));
		}
		int n = names.size();
		String[] parts = new String[Math.max(3, n)];
		parts[2] = names.get(n - 1);
		parts[1] = n >= 2 ? names.get(n - 2) : null;
		parts[0] = n >= 3 ? names.get(n - 3) : null;
		for (int i = 3; i < n; i++)
			parts[i] = names.get(n - 1 - i);
		return SqlTable.createBuilder(null).setParts(parts).build();
	}

	static String identifierName(SqlToken token, Dialect dialect) throws Exception
	{
		return dialect == null ? token.Value : dialect.parseIdentifierName(token);
	}

	/**
	 * The procedure or table named in a call: leading '{', '?', '=', CALL, EXEC and EXECUTE are
	 * skipped.
	 */
	public static SqlTable parseTableName(SqlTokenizer tokenizer) throws Exception
	{
		while (true) {
			SqlToken next = tokenizer.LookaheadToken2();
			if (next.equals("{") || next.equals("?") || next.equals("=") || next.equals("CALL") || next.equals("EXEC") || next.equals("EXECUTE"))
				tokenizer.NextToken();
			else
				break;
		}
		return parseTable(tokenizer, null);
	}

	/**
	 * The next token's text as one name, dots and all.
	 */
	public static String parseIdentifier(SqlTokenizer tokenizer) throws Exception
	{
		SqlToken token = tokenizer.NextToken();
		if (token.IsEmpty())
			throw tokenizer.MalformedSql("Expected a name but the statement ended prematurely.");
		return token.Value;
	}

	/**
	 * A column named as column, table.column, schema.table.column or catalog.schema.table.column.
	 */
	public static SqlGeneralColumn parseColumn(SqlTokenizer tokenizer, Dialect dialect) throws Exception
	{
		String[] parts = parseTable(tokenizer, dialect).getParts();
		if (parts[1] == null)
			return new SqlGeneralColumn(parts[2]);
		String catalog = parts.length > 3 ? parts[3] : null;
		return new SqlGeneralColumn(SqlTable.createBuilder(catalog, parts[0], parts[1]).build(), parts[2]);
	}

	/**
	 * Skips IF NOT EXISTS and the table name after CREATE TABLE.
	 */
	public static void skipOptions(SqlTokenizer tokenizer, Object options) throws Exception
	{
		if (tokenizer.LookaheadToken2().equals("IF")) {
			tokenizer.EnsureNextToken("IF");
			tokenizer.EnsureNextToken("NOT");
			tokenizer.EnsureNextToken("EXISTS");
		}
		parseTable(tokenizer, null);
	}

	/**
	 * True for a parameter marker such as ? or @name.
	 */
	public static boolean isParameter(SqlExpression expr)
	{
		return expr instanceof SqlValueExpression && ((SqlValueExpression) expr).isParameter();
	}

	/**
	 * True for a literal value: a value expression that is not a parameter.
	 */
	public static boolean isConstant(SqlExpression expr)
	{
		return expr instanceof SqlValueExpression && !((SqlValueExpression) expr).isParameter();
	}

	/**
	 * Records a parameter marker that comes next in the statement's parameter list.
	 */
	public static void checkParameter(SqlStatement statement, SqlTokenizer tokenizer) throws Exception
	{
		SqlToken next = tokenizer.LookaheadToken2();
		if (!next.IsParameter())
			return;
		SqlCollection<SqlValueExpression> parameters = statement.getParameterList();
		if (parameters == null) {
			parameters = new SqlCollection<SqlValueExpression>();
			statement.setParameterList(parameters);
		}
		parameters.add(new SqlValueExpression(next.Value));
	}

	/**
	 * The value of a SET assignment: a parameter marker as its expression, a signed number as its
	 * text, and any other token as its text.
	 */
	public static Object parseValue(SqlTokenizer tokenizer, SqlStatement statement) throws Exception
	{
		SqlToken token = tokenizer.NextToken();
		if (token.IsEmpty())
			throw tokenizer.MalformedSql("Expected a value but the statement ended prematurely.");
		if (token.IsParameter())
			return new SqlValueExpression(token.Value);
		if ((token.equals("-") || token.equals("+")) && tokenizer.LookaheadToken2().Kind == TokenKind.Number)
			return (token.equals("-") ? "-" : "") + tokenizer.NextToken().Value;
		return token.Value;
	}

	/**
	 * Adds the joins chained after table, in order, those inside a parenthesised join before the
	 * join that follows it.
	 */
	public static void collectJoins(SqlCollection<SqlJoin> joins, SqlTable table)
	{
		for (SqlTable t = table; t != null; t = t.hasJoin() ? t.getJoin().getTable() : null) {
			if (t.isNestedJoinTable())
				collectJoins(joins, t.getNestedJoin());
			if (t.hasJoin())
				joins.add(t.getJoin());
		}
	}

	/**
	 * Skips an OPTION (...) or WITH (...) clause of query hints.
	 */
	public static void parseOptions(SqlStatement statement, SqlTokenizer tokenizer) throws Exception
	{
		SqlToken next = tokenizer.LookaheadToken2();
		if (!next.equals("OPTION") && !next.equals("WITH"))
			return;
		int start = tokenizer.currentPosition();
		tokenizer.NextToken();
		if (tokenizer.LookaheadToken2().Kind != TokenKind.Open) {
			tokenizer.Backtrack(start);
			return;
		}
		skipParenthesized(tokenizer);
	}

	/**
	 * The OUTPUT clause of an UPDATE, or null when none comes next.
	 */
	public static SqlOutputClause parseOutputClause(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		if (!tokenizer.LookaheadToken2().equals("OUTPUT"))
			return null;
		tokenizer.NextToken();
		return new SqlOutputClause(parseColumnList(tokenizer, owner));
	}

	/**
	 * PRIMARY KEY (columns), UNIQUE (columns) or CHECK (condition); a CHECK names no columns.
	 */
	public static TableConstraint parseTableConstraint(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		SqlToken token = tokenizer.NextToken();
		if (token.equals("CHECK")) {
			parseExpression(tokenizer, owner);
			return new TableConstraint(TableConstraintType.CHECK, new SqlCollection<SqlColumn>());
		}
		TableConstraintType type;
		if (token.equals("PRIMARY")) {
			tokenizer.EnsureNextToken("KEY");
			type = TableConstraintType.PRIMARY_KEY;
		} else if (token.equals("UNIQUE")) {
			type = TableConstraintType.UNIQUE;
		} else {
			throw tokenizer.MalformedSql(MessageFormat.format("Expected PRIMARY KEY, UNIQUE or CHECK but found ''{0}''.", token.Value));
		}
		tokenizer.EnsureNextToken("(");
		SqlCollection<SqlColumn> columns = parseColumnList(tokenizer, owner);
		tokenizer.EnsureNextToken(")");
		return type == TableConstraintType.UNIQUE ? new UniqueConstraint(type, columns) : new TableConstraint(type, columns);
	}

	// ---- clauses shared by statements ----

	/**
	 * WHERE condition, or null when no WHERE follows.
	 */
	public static SqlConditionNode parseWhereClause(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		if (!tokenizer.LookaheadToken2().equals("WHERE"))
			return null;
		tokenizer.NextToken();
		return asCondition(tokenizer, parseExpression(tokenizer, owner));
	}

	/**
	 * A comma-separated list of column names, as in INSERT INTO t (a, b).
	 */
	public static SqlCollection<SqlColumn> parseColumnList(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
		do {
			SqlExpression expr = parseTerm(tokenizer, owner);
			if (!(expr instanceof SqlGeneralColumn))
				throw tokenizer.MalformedSql(MessageFormat.format("Expected a column name or ''),'' at position {0}.", tokenizer.currentPosition()));
			columns.add((SqlColumn) expr);
		} while (acceptComma(tokenizer));
		return columns;
	}

	static boolean acceptComma(SqlTokenizer tokenizer) throws ConnectorException
	{
		if (tokenizer.LookaheadToken2().Kind == TokenKind.Comma) {
			tokenizer.NextToken();
			return true;
		}
		return false;
	}

	private static void skipParenthesized(SqlTokenizer tokenizer) throws ConnectorException
	{
		tokenizer.EnsureNextToken("(");
		int depth = 1;
		while (depth > 0) {
			SqlToken token = tokenizer.NextToken();
			if (token.IsEmpty())
				throw tokenizer.MalformedSql("Expected ')' but statement ended prematurely.");
			if (token.Kind == TokenKind.Open)
				depth++;
			else if (token.Kind == TokenKind.Close)
				depth--;
		}
	}

	static SqlConditionNode asCondition(SqlTokenizer tokenizer, SqlExpression expr) throws ConnectorException
	{
		if (expr instanceof SqlConditionNode)
			return (SqlConditionNode) expr;
		if (expr instanceof SqlValueExpression && expr.evaluate().getValueType() == SqlValueType.BOOLEAN)
			return new SqlCriteria(null, expr.evaluate().getValueAsBool(false) ? ComparisonType.TRUE : ComparisonType.FALSE, null);
		if (expr != null)
			return new SqlCriteria(expr, ComparisonType.IS, "PREDICT TRUE", new SqlValueExpression(SqlValue.getTrueValueInstance()));
		throw tokenizer.MalformedSql("Expected a condition.");
	}

	// ---- expressions ----

	/**
	 * A full expression: OR of AND of NOT of predicates over arithmetic terms.
	 */
	public static SqlExpression parseExpression(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		SqlExpression left = parseAnd(tokenizer, owner);
		while (tokenizer.LookaheadToken2().equals("OR")) {
			tokenizer.NextToken();
			left = new SqlCondition(left, SqlLogicalOperator.Or, parseAnd(tokenizer, owner));
		}
		return left;
	}

	private static SqlExpression parseAnd(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		SqlExpression left = parseNot(tokenizer, owner);
		while (tokenizer.LookaheadToken2().equals("AND")) {
			tokenizer.NextToken();
			left = new SqlCondition(left, SqlLogicalOperator.And, parseNot(tokenizer, owner));
		}
		return left;
	}

	private static SqlExpression parseNot(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		SqlToken token = tokenizer.LookaheadToken2();
		if (token.equals("NOT")) {
			tokenizer.NextToken();
			return new SqlConditionNot(parseNot(tokenizer, owner));
		}
		if (token.equals("EXISTS")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextToken("(");
			SqlQueryStatement query = parseQuery(tokenizer, owner.getDialectProcessor());
			tokenizer.EnsureNextToken(")");
			collectParameters(owner, query);
			return new SqlConditionExists(query);
		}
		return parsePredicate(tokenizer, owner);
	}

	private static SqlExpression parsePredicate(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		SqlExpression left = parseAdditive(tokenizer, owner);
		SqlToken token = tokenizer.LookaheadToken2();
		boolean not = false;
		if (token.equals("NOT")) {
			int start = tokenizer.currentPosition();
			tokenizer.NextToken();
			SqlToken after = tokenizer.LookaheadToken2();
			if (after.equals("LIKE") || after.equals("IN") || after.equals("BETWEEN")) {
				not = true;
				token = after;
			} else {
				tokenizer.Backtrack(start);
				return left;
			}
		}
		if (token.equals("LIKE")) {
			tokenizer.NextToken();
			SqlExpression pattern = parseAdditive(tokenizer, owner);
			SqlExpression escape = null;
			if (tokenizer.LookaheadToken2().equals("ESCAPE")) {
				tokenizer.NextToken();
				escape = parseTerm(tokenizer, owner);
			}
			SqlCriteria like = new SqlCriteria(left, ComparisonType.LIKE, null, pattern, escape);
			return not ? new SqlConditionNot(like) : like;
		}
		if (token.equals("IN")) {
			tokenizer.NextToken();
			ComparisonType op = not ? ComparisonType.NOT_IN : ComparisonType.IN;
			if (isQueryAhead(tokenizer)) {
				tokenizer.EnsureNextToken("(");
				SqlQueryStatement query = parseQuery(tokenizer, owner.getDialectProcessor());
				tokenizer.EnsureNextToken(")");
				collectParameters(owner, query);
				SqlConditionInSelect in = new SqlConditionInSelect(left, query, false, ComparisonType.IN);
				return not ? new SqlConditionNot(in) : in;
			}
			if (tokenizer.LookaheadToken2().Kind != TokenKind.Open)
				return new SqlCriteria(left, op, parseTerm(tokenizer, owner));
			tokenizer.NextToken();
			List<SqlExpression> items = new ArrayList<SqlExpression>();
			if (tokenizer.LookaheadToken2().Kind != TokenKind.Close) {
				do {
					items.add(parseExpression(tokenizer, owner));
				} while (acceptComma(tokenizer));
			}
			tokenizer.EnsureNextToken(")");
			return new SqlCriteria(left, op, new SqlExpressionList(items.toArray(new SqlExpression[0])));
		}
		if (token.equals("BETWEEN")) {
			tokenizer.NextToken();
			SqlExpression low = parseAdditive(tokenizer, owner);
			tokenizer.EnsureNextToken("AND");
			SqlExpression high = parseAdditive(tokenizer, owner);
			SqlConditionNode range = new SqlCondition(new SqlCriteria(left, ComparisonType.BIGGER_EQUAL, low),
				SqlLogicalOperator.And, new SqlCriteria(SqlExpression.cloneOf(left), ComparisonType.SMALLER_EQUAL, high));
			return not ? new SqlConditionNot(range) : range;
		}
		if (token.equals("IS")) {
			tokenizer.NextToken();
			ComparisonType op = ComparisonType.IS;
			if (tokenizer.LookaheadToken2().equals("NOT")) {
				tokenizer.NextToken();
				op = ComparisonType.IS_NOT;
			}
			return new SqlCriteria(left, op, parseTerm(tokenizer, owner));
		}
		ComparisonType op = comparison(token);
		if (op == null)
			return left;
		tokenizer.NextToken();
		SqlToken quantifier = tokenizer.LookaheadToken2();
		if (quantifier.equals("ALL") || quantifier.equals("ANY") || quantifier.equals("SOME")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextToken("(");
			SqlQueryStatement query = parseQuery(tokenizer, owner.getDialectProcessor());
			tokenizer.EnsureNextToken(")");
			collectParameters(owner, query);
			return new SqlConditionInSelect(left, query, quantifier.equals("ALL"), op);
		}
		return new SqlCriteria(left, op, parseAdditive(tokenizer, owner));
	}

	private static ComparisonType comparison(SqlToken token)
	{
		if (token.Kind != TokenKind.Operator)
			return null;
		switch (token.Value) {
			case "=": return ComparisonType.EQUAL;
			case "<>": case "!=": return ComparisonType.NOT_EQUAL;
			case ">": case "!<": return ComparisonType.BIGGER;
			case ">=": return ComparisonType.BIGGER_EQUAL;
			case "<": case "!>": return ComparisonType.SMALLER;
			case "<=": return ComparisonType.SMALLER_EQUAL;
			default: return null;
		}
	}

	private static SqlExpression parseAdditive(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		SqlExpression left = parseMultiplicative(tokenizer, owner);
		while (true) {
			SqlToken token = tokenizer.LookaheadToken2();
			SqlOperationType op = null;
			if (token.Kind == TokenKind.Operator) {
				if ("+".equals(token.Value))
					op = SqlOperationType.PLUS;
				else if ("-".equals(token.Value))
					op = SqlOperationType.MINUS;
				else if ("||".equals(token.Value))
					op = SqlOperationType.CONCAT;
			}
			if (op == null)
				return left;
			tokenizer.NextToken();
			left = new SqlOperationExpression(op, left, parseMultiplicative(tokenizer, owner));
		}
	}

	private static SqlExpression parseMultiplicative(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		SqlExpression left = parseUnary(tokenizer, owner);
		while (true) {
			SqlToken token = tokenizer.LookaheadToken2();
			SqlOperationType op = null;
			if (token.Kind == TokenKind.Operator) {
				switch (token.Value) {
					case "*": op = SqlOperationType.MULTIPLY; break;
					case "/": op = SqlOperationType.DIVIDE; break;
					case "%": op = SqlOperationType.MODULUS; break;
					case "&": op = SqlOperationType.BitwiseAND; break;
					case "|": op = SqlOperationType.BitwiseOR; break;
					case "^": op = SqlOperationType.BitwiseXOR; break;
					default: break;
				}
			}
			if (op == null)
				return left;
			tokenizer.NextToken();
			left = new SqlOperationExpression(op, left, parseUnary(tokenizer, owner));
		}
	}

	private static SqlExpression parseUnary(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		SqlToken token = tokenizer.LookaheadToken2();
		if (token.Kind == TokenKind.Operator && ("-".equals(token.Value) || "+".equals(token.Value))) {
			tokenizer.NextToken();
			SqlToken next = tokenizer.LookaheadToken2();
			if (next.Kind == TokenKind.Number) {
				tokenizer.NextToken();
				return new SqlValueExpression(SqlValueType.NUMBER, ("-".equals(token.Value) ? "-" : "") + next.Value);
			}
			SqlExpression operand = parseUnary(tokenizer, owner);
			if ("+".equals(token.Value))
				return operand;
			SqlCollection<SqlExpression> args = new SqlCollection<SqlExpression>();
			args.add(operand);
			return new SqlFormulaColumn("NEGATE", args);
		}
		SqlExpression term = parseTerm(tokenizer, owner);
		while (tokenizer.LookaheadToken2().Kind == TokenKind.Operator && "::".equals(tokenizer.LookaheadToken2().Value)) {
			tokenizer.NextToken();
			SqlCollection<SqlExpression> args = new SqlCollection<SqlExpression>();
			args.add(term);
			addCastType(tokenizer, args);
			term = new SqlFormulaColumn("CAST", args);
		}
		return term;
	}

	/**
	 * A single term: a literal, a parameter, a column, a function call, CASE, CAST, INTERVAL, a
	 * subquery or a parenthesised expression or list. The dialect reads its own terms first.
	 */
	public static SqlExpression parseTerm(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		Dialect dialect = owner.getDialectProcessor();
		if (dialect != null) {
			int start = tokenizer.currentPosition();
			SqlExpression own = dialect.readTerm(tokenizer);
			if (own != null)
				return own;
			tokenizer.Backtrack(start);
		}
		SqlToken token = tokenizer.LookaheadToken2();
		switch (token.Kind) {
			case None:
				throw tokenizer.MalformedSql("Expected value but statement ended prematurely.");
			case Str:
				tokenizer.NextToken();
				return new SqlValueExpression(SqlValueType.STRING, token.Value);
			case Number:
				tokenizer.NextToken();
				return new SqlValueExpression(SqlValueType.NUMBER, token.Value);
			case Parameter: {
				tokenizer.NextToken();
				SqlValueExpression parameter = new SqlValueExpression(token.Value);
				owner.getParameterList().add(parameter);
				return parameter;
			}
			case Open:
				return parseParenthesized(tokenizer, owner);
			case Operator:
				if ("*".equals(token.Value)) {
					tokenizer.NextToken();
					return new SqlWildcardColumn(null);
				}
				if ("{".equals(token.Value))
					return parseEscape(tokenizer, owner);
				break;
			case Identifier:
				return parseIdentifierTerm(tokenizer, owner);
			default:
				break;
		}
		throw tokenizer.MalformedSql(MessageFormat.format("Unexpected ''{0}'' at position {1}.", token.Value, token.Position));
	}

	private static SqlExpression parseParenthesized(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		if (isQueryAhead(tokenizer)) {
			tokenizer.NextToken();
			SqlQueryStatement query = parseQuery(tokenizer, owner.getDialectProcessor());
			tokenizer.EnsureNextToken(")");
			collectParameters(owner, query);
			return new SqlSubQueryExpression(query);
		}
		tokenizer.NextToken();
		List<SqlExpression> items = new ArrayList<SqlExpression>();
		do {
			items.add(parseExpression(tokenizer, owner));
		} while (acceptComma(tokenizer));
		tokenizer.EnsureNextToken(")");
		if (items.size() == 1)
			return items.get(0);
		return new SqlExpressionList(items.toArray(new SqlExpression[0]));
	}

	/**
	 * ODBC escapes: {d '...'}, {t '...'}, {ts '...'} and {fn name(args)}.
	 */
	private static SqlExpression parseEscape(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		tokenizer.NextToken();
		SqlToken kind = tokenizer.NextToken();
		SqlExpression result;
		if (kind.equals("fn")) {
			result = parseTerm(tokenizer, owner);
			if (result instanceof SqlFormulaColumn)
				((SqlFormulaColumn) result).columnName = "fn " + ((SqlFormulaColumn) result).columnName;
		} else if (kind.equals("d") || kind.equals("t") || kind.equals("ts")) {
			SqlToken value = tokenizer.NextToken();
			result = new SqlValueExpression(SqlValueType.DATETIME, value.Value);
		} else {
			throw tokenizer.MalformedSql(MessageFormat.format("Unknown escape '{'{0}.", kind.Value));
		}
		tokenizer.EnsureNextToken("}");
		return result;
	}

	private static SqlExpression parseIdentifierTerm(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		Dialect dialect = owner.getDialectProcessor();
		SqlToken token = tokenizer.NextToken();
		String upper = token.WasQuoted ? "" : token.Value.toUpperCase(Locale.ROOT);
		switch (upper) {
			case "NULL":
				return new SqlValueExpression(SqlValue.getNullValueInstance());
			case "TRUE":
			case "FALSE":
				return new SqlValueExpression(SqlValueType.BOOLEAN, upper);
			case "CASE":
				return parseCase(tokenizer, owner);
			case "CAST":
			case "TRY_CAST":
				if (tokenizer.LookaheadToken2().Kind == TokenKind.Open)
					return parseCast(tokenizer, owner, upper);
				break;
			case "INTERVAL":
				return parseInterval(tokenizer, owner);
			case "DATE":
			case "TIME":
			case "TIMESTAMP":
				if (tokenizer.LookaheadToken2().Kind == TokenKind.Str)
					return new SqlValueExpression(SqlValueType.DATETIME, tokenizer.NextToken().Value);
				break;
			default:
				break;
		}
		List<SqlToken> names = new ArrayList<SqlToken>();
		names.add(token);
		while (tokenizer.LookaheadToken2().Kind == TokenKind.Dot) {
			tokenizer.NextToken();
			SqlToken next = tokenizer.NextToken();
			if (next.Kind == TokenKind.Operator && "*".equals(next.Value))
				return new SqlWildcardColumn(tableOf(names, names.size(), dialect));
			if (next.Kind != TokenKind.Identifier)
				throw tokenizer.MalformedSql(MessageFormat.format("Expected a name after ''.'' but found ''{0}''.", next.Value));
			names.add(next);
		}
		if (tokenizer.LookaheadToken2().Kind == TokenKind.Open)
			return parseFunction(tokenizer, owner, names);
		String column = identifierName(names.get(names.size() - 1), dialect);
		if (names.size() == 1)
			return new SqlGeneralColumn(column);
		return new SqlGeneralColumn(tableOf(names, names.size() - 1, dialect), column);
	}

	private static SqlTable tableOf(List<SqlToken> names, int count, Dialect dialect) throws Exception
	{
		String[] parts = new String[3];
		for (int i = 0; i < count && i < 3; i++)
			parts[2 - i] = identifierName(names.get(count - 1 - i), dialect);
		return SqlTable.createBuilder(parts[0], parts[1], parts[2]).build();
	}

	private static SqlExpression parseFunction(SqlTokenizer tokenizer, SqlStatement owner, List<SqlToken> names) throws Exception
	{
		String name = names.get(names.size() - 1).Value;
		tokenizer.EnsureNextToken("(");
		SqlCollection<SqlExpression> args = new SqlCollection<SqlExpression>();
		boolean distinct = tokenizer.LookaheadToken2().equals("DISTINCT");
		if (distinct) {
			tokenizer.NextToken();
		} else if (tokenizer.LookaheadToken2().equals("ALL")) {
			tokenizer.NextToken();
		}
		if (tokenizer.LookaheadToken2().Kind != TokenKind.Close) {
			if (DATE_PART_FUNCTIONS.contains(name.toUpperCase(Locale.ROOT)) && tokenizer.LookaheadToken2().Kind == TokenKind.Identifier
					&& !tokenizer.LookaheadToken2().WasQuoted) {
				int start = tokenizer.currentPosition();
				SqlToken part = tokenizer.NextToken();
				if (tokenizer.LookaheadToken2().Kind == TokenKind.Comma || tokenizer.LookaheadToken2().equals("FROM")) {
					tokenizer.NextToken();
					args.add(new SqlLiteralExpression(part.Value));
				} else {
					tokenizer.Backtrack(start);
				}
			}
			do {
				args.add(parseExpression(tokenizer, owner));
			} while (acceptComma(tokenizer));
		}
		tokenizer.EnsureNextToken(")");
		if (distinct) {
			SqlFormulaColumn distinctArgs = new SqlFormulaColumn("DISTINCT", args);
			args = new SqlCollection<SqlExpression>();
			args.add(distinctArgs);
		}
		String nullPolicy = null;
		if (tokenizer.LookaheadToken2().equals("IGNORE") || tokenizer.LookaheadToken2().equals("RESPECT")) {
			nullPolicy = tokenizer.NextToken().Value.toUpperCase(Locale.ROOT) + " NULLS";
			tokenizer.EnsureNextToken("NULLS");
		}
		SqlFormulaColumn formula;
		if (tokenizer.LookaheadToken2().equals("OVER")) {
			tokenizer.NextToken();
			formula = new SqlAnalyticFormulaColumn(name, null, args, false, parseOver(tokenizer, owner), nullPolicy);
		} else {
			formula = new SqlFormulaColumn(name, args);
		}
		if (names.size() > 1)
			formula.setSchema(identifierName(names.get(names.size() - 2), owner.getDialectProcessor()));
		return formula;
	}

	private static SqlOverClause parseOver(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		tokenizer.EnsureNextToken("(");
		SqlCollection<SqlExpression> partition = null;
		SqlCollection<SqlOrderSpec> order = null;
		SqlWindowFrame frame = null;
		if (tokenizer.LookaheadToken2().equals("PARTITION")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextToken("BY");
			partition = new SqlCollection<SqlExpression>();
			do {
				partition.add(parseExpression(tokenizer, owner));
			} while (acceptComma(tokenizer));
		}
		if (tokenizer.LookaheadToken2().equals("ORDER")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextToken("BY");
			order = parseOrderList(tokenizer, owner);
		}
		if (tokenizer.LookaheadToken2().equals("ROWS") || tokenizer.LookaheadToken2().equals("RANGE")) {
			WinFrameType type = tokenizer.NextToken().equals("ROWS") ? WinFrameType.ROWS : WinFrameType.RANGE;
			if (tokenizer.LookaheadToken2().equals("BETWEEN")) {
				tokenizer.NextToken();
				WinFrameOption start = parseFrameBound(tokenizer, owner);
				tokenizer.EnsureNextToken("AND");
				frame = new SqlWindowFrame(type, start, parseFrameBound(tokenizer, owner));
			} else {
				frame = new SqlWindowFrame(type, parseFrameBound(tokenizer, owner), null);
			}
		}
		tokenizer.EnsureNextToken(")");
		return new SqlOverClause(partition, order, frame);
	}

	private static WinFrameOption parseFrameBound(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		if (tokenizer.LookaheadToken2().equals("UNBOUNDED")) {
			tokenizer.NextToken();
			return new WinFrameOption(tokenizer.NextToken().equals("PRECEDING")
				? WinFrameOptionType.UNBOUNDED_PRECEDING : WinFrameOptionType.UNBOUNDED_FOLLOWING, null);
		}
		if (tokenizer.LookaheadToken2().equals("CURRENT")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextToken("ROW");
			return new WinFrameOption(WinFrameOptionType.CURRENT_ROW, null);
		}
		SqlExpression offset = parseAdditive(tokenizer, owner);
		return new WinFrameOption(tokenizer.NextToken().equals("PRECEDING")
			? WinFrameOptionType.PRECEDING : WinFrameOptionType.FOLLOWING, offset);
	}

	/**
	 * CASE [operand] WHEN ... THEN ... [ELSE ...] END, kept as a CASE formula whose parameters
	 * are the operand (null when there is none), each WHEN and THEN in turn, and the
	 * ELSE value when there is one.
	 */
	private static SqlExpression parseCase(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		SqlCollection<SqlExpression> args = new SqlCollection<SqlExpression>();
		if (tokenizer.LookaheadToken2().equals("WHEN"))
			args.add(null);
		else
			args.add(parseExpression(tokenizer, owner));
		while (tokenizer.LookaheadToken2().equals("WHEN")) {
			tokenizer.NextToken();
			args.add(parseExpression(tokenizer, owner));
			tokenizer.EnsureNextToken("THEN");
			args.add(parseExpression(tokenizer, owner));
		}
		if (args.size() == 1)
			throw tokenizer.MalformedSql("CASE requires at least one WHEN.");
		if (tokenizer.LookaheadToken2().equals("ELSE")) {
			tokenizer.NextToken();
			args.add(parseExpression(tokenizer, owner));
		}
		tokenizer.EnsureNextToken("END");
		return new SqlFormulaColumn("CASE", args);
	}

	/**
	 * CAST(value AS type), kept as a formula whose second parameter is the type as written.
	 */
	private static SqlExpression parseCast(SqlTokenizer tokenizer, SqlStatement owner, String name) throws Exception
	{
		tokenizer.EnsureNextToken("(");
		SqlCollection<SqlExpression> args = new SqlCollection<SqlExpression>();
		args.add(parseExpression(tokenizer, owner));
		tokenizer.EnsureNextToken("AS");
		addCastType(tokenizer, args);
		tokenizer.EnsureNextToken(")");
		return new SqlFormulaColumn(name, args);
	}

	/**
	 * The target type of a cast as its name, then its precision and scale when written.
	 */
	private static void addCastType(SqlTokenizer tokenizer, SqlCollection<SqlExpression> args) throws ConnectorException
	{
		String type = parseTypeName(tokenizer);
		int open = type.indexOf('(');
		args.add(new SqlValueExpression(SqlValueType.STRING, open < 0 ? type : type.substring(0, open)));
		for (String size : open < 0 ? new String[0] : type.substring(open + 1, type.length() - 1).split(","))
			args.add(new SqlValueExpression(SqlValueType.NUMBER, size));
	}

	/**
	 * A type name with its size, such as VARCHAR(20), DOUBLE PRECISION or DECIMAL(10, 2).
	 */
	static String parseTypeName(SqlTokenizer tokenizer) throws ConnectorException
	{
		StringBuilder type = new StringBuilder(tokenizer.NextIdentifier().Value);
		while (tokenizer.LookaheadToken2().Kind == TokenKind.Identifier
				&& !RESERVED.contains(tokenizer.LookaheadToken2().Value.toUpperCase(Locale.ROOT))
				&& !tokenizer.LookaheadToken2().equals("NOT") && !tokenizer.LookaheadToken2().equals("NULL")
				&& !tokenizer.LookaheadToken2().equals("PRIMARY") && !tokenizer.LookaheadToken2().equals("DEFAULT")
				&& !tokenizer.LookaheadToken2().equals("UNIQUE") && !tokenizer.LookaheadToken2().equals("IDENTITY")
				&& !tokenizer.LookaheadToken2().equals("AUTO_INCREMENT") && !tokenizer.LookaheadToken2().equals("AUTOINCREMENT")
				&& !tokenizer.LookaheadToken2().equals("COLLATE") && !tokenizer.LookaheadToken2().equals("CONSTRAINT")
				&& !tokenizer.LookaheadToken2().equals("REFERENCES") && !tokenizer.LookaheadToken2().equals("CHECK"))
			type.append(' ').append(tokenizer.NextToken().Value);
		if (tokenizer.LookaheadToken2().Kind == TokenKind.Open) {
			tokenizer.NextToken();
			type.append('(');
			boolean first = true;
			do {
				if (!first)
					type.append(',');
				first = false;
				type.append(tokenizer.NextToken().Value);
			} while (acceptComma(tokenizer));
			tokenizer.EnsureNextToken(")");
			type.append(')');
		}
		return type.toString();
	}

	/**
	 * INTERVAL [sign] value unit [TO unit].
	 */
	private static SqlExpression parseInterval(SqlTokenizer tokenizer, SqlStatement owner) throws Exception
	{
		String sign = null;
		SqlToken token = tokenizer.LookaheadToken2();
		if (token.Kind == TokenKind.Operator && ("-".equals(token.Value) || "+".equals(token.Value))) {
			tokenizer.NextToken();
			sign = token.Value;
		}
		SqlExpression value = parseTerm(tokenizer, owner);
		String start = tokenizer.NextIdentifier().Value.toUpperCase(Locale.ROOT);
		String end = null;
		if (tokenizer.LookaheadToken2().equals("TO")) {
			tokenizer.NextToken();
			end = tokenizer.NextIdentifier().Value.toUpperCase(Locale.ROOT);
		}
		return new SqlIntervalExpression(sign, value, start, end);
	}

	/**
	 * The parameters of a subquery are parameters of the statement that holds it too.
	 */
	private static void collectParameters(SqlStatement owner, SqlStatement inner)
	{
		if (owner != inner && owner.getParameterList() != null && inner.getParameterList() != null)
			owner.getParameterList().addAll(inner.getParameterList());
	}
}
