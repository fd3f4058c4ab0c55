package cdata.sql;

import JalraTor.ConnectorException;

import java.text.MessageFormat;

/**
 * Splits SQL text into tokens on demand. The position is a character offset into the text, so
 * a parser can look ahead, note currentPosition and Backtrack to it. Comments are skipped.
 */
public class SqlTokenizer
{
	private final String text;
	private final TokenizerExtension extension;
	private int position;
	private int markStart;
	private SqlToken lastToken = SqlToken.None;

	public SqlTokenizer(String text)
	{
		this(text, TokenizerExtension.DefaultTokenizerExtension);
	}

	public SqlTokenizer(String text, TokenizerExtension extension)
	{
		this.text = text == null ? "" : text;
		this.extension = extension == null ? TokenizerExtension.DefaultTokenizerExtension : extension;
	}

	public String getInputText()
	{
		return text;
	}

	public int currentPosition()
	{
		return position;
	}

	public void Backtrack(int position)
	{
		this.position = position;
	}

	public void MarkStart()
	{
		markStart = skipBlanks(position);
	}

	/**
	 * The text read since MarkStart.
	 */
	public String GetStatementText()
	{
		return text.substring(Math.min(markStart, position), position).trim();
	}

	public SqlToken LastToken()
	{
		return lastToken;
	}

	public boolean EOF()
	{
		return skipBlanks(position) >= text.length();
	}

	public SqlToken LookaheadToken2() throws ConnectorException
	{
		int saved = position;
		SqlToken token = read();
		position = saved;
		return token;
	}

	public SqlToken NextToken() throws ConnectorException
	{
		SqlToken token = read();
		if (!token.IsEmpty())
			lastToken = token;
		return token;
	}

	/**
	 * Reads the next token, which must be the given keyword or symbol.
	 */
	public SqlToken EnsureNextToken(String expected) throws ConnectorException
	{
		SqlToken token = NextToken();
		if (!token.equals(expected)) {
			throw MalformedSql(MessageFormat.format("Expected ''{0}'' but found ''{1}'' at position {2}.", expected,
				token.IsEmpty() ? "end of statement" : token.Value, position));
		}
		return token;
	}

	public SqlToken EnsureNextIdentifier(String expected) throws ConnectorException
	{
		SqlToken token = EnsureNextToken(expected);
		if (token.Kind != TokenKind.Identifier)
			throw MalformedSql(MessageFormat.format("Expected ''{0}'' but found ''{1}''.", expected, token.Value));
		return token;
	}

	/**
	 * Reads the next token, which must be an identifier, quoted or not.
	 */
	public SqlToken NextIdentifier() throws ConnectorException
	{
		SqlToken token = NextToken();
		if (token.Kind != TokenKind.Identifier) {
			throw MalformedSql(MessageFormat.format("Expected an identifier but found ''{0}'' at position {1}.",
				token.IsEmpty() ? "end of statement" : token.Value, position));
		}
		return token;
	}

	public ConnectorException MalformedSql(String message)
	{
		return new ConnectorException("MalformedSql", message);
	}

	/**
	 * Writes a value as a SQL literal: NULL, a number or boolean as written, anything else as a
	 * string in single quotes with embedded quotes doubled. The options are those of the target.
	 */
	public static String Quote(SqlValue value)
	{
		return Quote(value, null);
	}

	public static String Quote(SqlValue value, RebuildOptions options)
	{
		if (value == null || value.getValueType() == SqlValueType.NULL)
			return "NULL";
		String text = value.getValueAsString("");
		if (value.getValueType() == SqlValueType.NUMBER || value.getValueType() == SqlValueType.BOOLEAN)
			return text;
		return "'" + text.replace("'", "''") + "'";
	}

	private int skipBlanks(int at)
	{
		while (at < text.length()) {
			char c = text.charAt(at);
			if (Character.isWhitespace(c)) {
				at++;
			} else if (c == '-' && text.startsWith("--", at)) {
				int end = text.indexOf('\n', at);
				at = end < 0 ? text.length() : end + 1;
			} else if (c == '/' && text.startsWith("/*", at)) {
				int end = text.indexOf("*/", at + 2);
				at = end < 0 ? text.length() : end + 2;
			} else {
				break;
			}
		}
		return at;
	}

	private SqlToken read() throws ConnectorException
	{
		int start = skipBlanks(position);
		if (start >= text.length()) {
			position = start;
			return SqlToken.None;
		}
		char c = text.charAt(start);
		String prefix = literalPrefix(start);
		if (prefix != null)
			return readString(start, start + prefix.length());
		if (c == '\'')
			return readString(start, start);
		if (c == '"')
			return readQuoted(start, '"', "\"", "\"");
		if (c == '`')
			return readQuoted(start, '`', "`", "`");
		if (c == '[')
			return readQuoted(start, ']', "[", "]");
		if (Character.isDigit(c) || (c == '.' && start + 1 < text.length() && Character.isDigit(text.charAt(start + 1))))
			return readNumber(start);
		for (String parameterPrefix : extension.getParameterPrefix()) {
			if (text.startsWith(parameterPrefix, start))
				return readParameter(start, parameterPrefix);
		}
		if (isIdentifierStart(c)) {
			int end = start + 1;
			while (end < text.length() && isIdentifierPart(text.charAt(end)))
				end++;
			return token(TokenKind.Identifier, text.substring(start, end), start, end);
		}
		switch (c) {
			case '(':
				return token(TokenKind.Open, "(", start, start + 1);
			case ')':
				return token(TokenKind.Close, ")", start, start + 1);
			case ',':
				return token(TokenKind.Comma, ",", start, start + 1);
			case '.':
				return token(TokenKind.Dot, ".", start, start + 1);
			case ';':
				return token(TokenKind.Semicolon, ";", start, start + 1);
			default:
				break;
		}
		for (String op : new String[] {"<>", "!=", "<=", ">=", "||", "::", "=>", "!<", "!>"}) {
			if (text.startsWith(op, start))
				return token(TokenKind.Operator, op, start, start + 2);
		}
		return token(TokenKind.Operator, String.valueOf(c), start, start + 1);
	}

	private SqlToken token(TokenKind kind, String value, int start, int end)
	{
		position = end;
		return new SqlToken(kind, value, start);
	}

	private String literalPrefix(int start)
	{
		for (String prefix : extension.getLiteralStrPrefix()) {
			if (text.regionMatches(true, start, prefix, 0, prefix.length()) && start + prefix.length() < text.length()
					&& text.charAt(start + prefix.length()) == '\'')
				return prefix;
		}
		return null;
	}

	/**
	 * Reads a string literal: a doubled quote or the escape character before a quote stands for
	 * the quote itself.
	 */
	private SqlToken readString(int start, int quote) throws ConnectorException
	{
		Character escape = extension.getEscapeChar();
		StringBuilder value = new StringBuilder();
		int at = quote + 1;
		while (true) {
			if (at >= text.length())
				throw MalformedSql(MessageFormat.format("Unclosed quotation mark starting at position {0}.", start));
			char c = text.charAt(at);
			if (escape != null && c == escape && at + 1 < text.length() && text.charAt(at + 1) == '\'') {
				value.append('\'');
				at += 2;
			} else if (c == '\'') {
				if (at + 1 < text.length() && text.charAt(at + 1) == '\'') {
					value.append('\'');
					at += 2;
				} else {
					break;
				}
			} else {
				value.append(c);
				at++;
			}
		}
		return token(TokenKind.Str, value.toString(), start, at + 1);
	}

	private SqlToken readQuoted(int start, char close, String openQuote, String closeQuote) throws ConnectorException
	{
		StringBuilder value = new StringBuilder();
		int at = start + 1;
		while (true) {
			if (at >= text.length())
				throw MalformedSql(MessageFormat.format("Unclosed identifier quote starting at position {0}.", start));
			char c = text.charAt(at);
			if (c == close) {
				if (at + 1 < text.length() && text.charAt(at + 1) == close) {
					value.append(close);
					at += 2;
					continue;
				}
				break;
			}
			value.append(c);
			at++;
		}
		position = at + 1;
		return new SqlToken(value.toString(), start, openQuote, closeQuote);
	}

	private SqlToken readNumber(int start)
	{
		int at = start;
		if (text.startsWith("0x", at) || text.startsWith("0X", at)) {
			at += 2;
			while (at < text.length() && Character.digit(text.charAt(at), 16) >= 0)
				at++;
			return token(TokenKind.Number, text.substring(start, at), start, at);
		}
		while (at < text.length() && Character.isDigit(text.charAt(at)))
			at++;
		if (at < text.length() && text.charAt(at) == '.') {
			at++;
			while (at < text.length() && Character.isDigit(text.charAt(at)))
				at++;
		}
		if (at < text.length() && (text.charAt(at) == 'e' || text.charAt(at) == 'E')) {
			int exp = at + 1;
			if (exp < text.length() && (text.charAt(exp) == '+' || text.charAt(exp) == '-'))
				exp++;
			if (exp < text.length() && Character.isDigit(text.charAt(exp))) {
				at = exp;
				while (at < text.length() && Character.isDigit(text.charAt(at)))
					at++;
			}
		}
		return token(TokenKind.Number, text.substring(start, at), start, at);
	}

	private SqlToken readParameter(int start, String prefix)
	{
		int at = start + prefix.length();
		while (at < text.length() && (isIdentifierPart(text.charAt(at)) || text.charAt(at) == '@'))
			at++;
		return token(TokenKind.Parameter, text.substring(start, at), start, at);
	}

	private static boolean isIdentifierStart(char c)
	{
		return Character.isLetter(c) || c == '_' || c == '#';
	}

	private static boolean isIdentifierPart(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
	}
}
