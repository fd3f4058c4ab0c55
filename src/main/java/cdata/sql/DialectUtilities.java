package cdata.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared pieces of DDL parsing and writing that dialects build on.
 */
public final class DialectUtilities
{
	private static final String[] STANDARD_MULTI_WORD_TYPES = {"DOUBLE PRECISION", "CHARACTER VARYING", "CHAR VARYING",
		"NATIONAL CHARACTER VARYING", "NATIONAL CHAR VARYING", "NATIONAL CHARACTER", "NATIONAL CHAR", "NCHAR VARYING",
		"BIT VARYING", "BINARY LARGE OBJECT", "CHARACTER LARGE OBJECT", "TIMESTAMP WITH TIME ZONE",
		"TIMESTAMP WITHOUT TIME ZONE", "TIME WITH TIME ZONE", "TIME WITHOUT TIME ZONE", "LONG VARCHAR", "LONG RAW"};

	private DialectUtilities()
	{
	}

	public static String parseIdentifierName(SqlToken token, Dialect dialect) throws Exception
	{
		return dialect == null ? token.Value : dialect.parseIdentifierName(token);
	}

	/**
	 * Reads a type name and its factors. Names of several words are matched against the given
	 * list, or against the standard ones when the list is null.
	 */
	public static DataTypeDefinition parseDataType(SqlTokenizer tokenizer, String[] multiWordTypes) throws Exception
	{
		String name = tokenizer.NextIdentifier().Value;
		String[] candidates = multiWordTypes == null ? STANDARD_MULTI_WORD_TYPES : multiWordTypes;
		boolean extended = true;
		while (extended) {
			extended = false;
			SqlToken next = tokenizer.LookaheadToken2();
			if (next.Kind != TokenKind.Identifier || next.WasQuoted)
				break;
			String longer = (name + " " + next.Value).toUpperCase(Locale.ROOT);
			for (String candidate : candidates) {
				if (candidate.toUpperCase(Locale.ROOT).startsWith(longer)
						&& (candidate.length() == longer.length() || candidate.charAt(longer.length()) == ' ')) {
					tokenizer.NextToken();
					name = name + " " + next.Value;
					extended = true;
					break;
				}
			}
		}
		List<String> factors = new ArrayList<String>();
		if (tokenizer.LookaheadToken2().Kind == TokenKind.Open) {
			tokenizer.NextToken();
			do {
				StringBuilder factor = new StringBuilder();
				while (tokenizer.LookaheadToken2().Kind != TokenKind.Comma && tokenizer.LookaheadToken2().Kind != TokenKind.Close) {
					SqlToken token = tokenizer.NextToken();
					if (token.IsEmpty())
						throw tokenizer.MalformedSql("Expected ')' but statement ended prematurely.");
					if (factor.length() > 0)
						factor.append(' ');
					factor.append(token.Value);
				}
				factors.add(factor.toString());
			} while (SqlParser.acceptComma(tokenizer));
			tokenizer.EnsureNextToken(")");
		}
		return new DataTypeDefinition(name, factors.toArray(new String[0]));
	}

	/**
	 * name type [(size[, scale])] followed by any of NULL, NOT NULL, DEFAULT value, PRIMARY KEY,
	 * UNIQUE, AUTO_INCREMENT, AUTOINCREMENT, IDENTITY[(seed, step)] and COLLATE name.
	 */
	public static SqlColumnDefinition parseColumnDefinition(SqlTokenizer tokenizer, String[] multiWordTypes, Dialect dialect) throws Exception
	{
		SqlColumnDefinition column = new SqlColumnDefinition();
		column.ColumnName = parseIdentifierName(tokenizer.NextIdentifier(), dialect);
		DataTypeDefinition type = parseDataType(tokenizer, multiWordTypes);
		column.DataType = type.getDataType();
		if (type.getFactors().length >= 1)
			column.ColumnSize = type.getFactors()[0];
		if (type.getFactors().length >= 2)
			column.Scale = type.getFactors()[1];
		while (true) {
			SqlToken token = tokenizer.LookaheadToken2();
			if (token.equals("NOT")) {
				tokenizer.NextToken();
				tokenizer.EnsureNextToken("NULL");
				column.IsNullable = false;
			} else if (token.equals("NULL")) {
				tokenizer.NextToken();
				column.IsNullable = true;
			} else if (token.equals("PRIMARY")) {
				tokenizer.NextToken();
				tokenizer.EnsureNextToken("KEY");
				column.IsKey = true;
				column.IsNullable = false;
			} else if (token.equals("UNIQUE")) {
				tokenizer.NextToken();
				column.IsUnique = true;
			} else if (token.equals("DEFAULT")) {
				tokenizer.NextToken();
				int start = tokenizer.currentPosition();
				SqlParser.parseTerm(tokenizer, new SqlSelectStatement(dialect));
				column.DefaultValue = tokenizer.getInputText().substring(start, tokenizer.currentPosition()).trim();
			} else if (token.equals("AUTO_INCREMENT") || token.equals("AUTOINCREMENT") || token.equals("IDENTITY")) {
				tokenizer.NextToken();
				int start = token.Position;
				if (tokenizer.LookaheadToken2().Kind == TokenKind.Open) {
					while (tokenizer.NextToken().Kind != TokenKind.Close) {
						if (tokenizer.EOF())
							throw tokenizer.MalformedSql("Expected ')' but statement ended prematurely.");
					}
				}
				column.AutoIncrement = tokenizer.getInputText().substring(start, tokenizer.currentPosition()).trim();
			} else if (token.equals("COLLATE")) {
				tokenizer.NextToken();
				column.COLLATE = tokenizer.NextToken().Value;
			} else {
				return column;
			}
		}
	}

	/**
	 * The type as written in DDL, as in VARCHAR(20) or DECIMAL(10,2).
	 */
	public static StringBuilder appendDataType(String dataType, String columnSize, String scale)
	{
		StringBuilder sb = new StringBuilder(dataType == null ? "" : dataType);
		if (columnSize != null && !columnSize.isEmpty()) {
			sb.append('(').append(columnSize);
			if (scale != null && !scale.isEmpty())
				sb.append(',').append(scale);
			sb.append(')');
		}
		return sb;
	}

	/**
	 * name type [NOT NULL] [DEFAULT value] [auto increment] [COLLATE name], quoted with the
	 * options.
	 */
	public static String buildColumnDefinition(SqlColumnDefinition column, RebuildOptions options)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(options == null ? column.ColumnName : options.quoteIdentifier(column.ColumnName));
		sb.append(' ').append(appendDataType(column.DataType, column.ColumnSize, column.Scale));
		if (!column.IsNullable)
			sb.append(" NOT NULL");
		if (column.DefaultValue != null && !column.DefaultValue.isEmpty())
			sb.append(" DEFAULT ").append(column.DefaultValue);
		if (column.AutoIncrement != null && !column.AutoIncrement.isEmpty())
			sb.append(' ').append(column.AutoIncrement);
		if (column.COLLATE != null)
			sb.append(" COLLATE ").append(column.COLLATE);
		return sb.toString();
	}

	/**
	 * NEGATE(x) written as -(x).
	 */
	public static String buildNegateColumn(SqlFormulaColumn column, SqlBuilder builder) throws Exception
	{
		return "-(" + builder.buildExpr(column.getParameters().get(0)) + ")";
	}
}
