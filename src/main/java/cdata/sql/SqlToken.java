package cdata.sql;

/**
 * One token of SQL text: its kind, its value (a string literal without its quotes, a quoted
 * identifier without its quote characters) and where it starts.
 */
public class SqlToken
{
	public static final SqlToken None = new SqlToken(TokenKind.None, "", -1);
	public static final SqlToken Open = new SqlToken(TokenKind.Open, "(", -1);
	public static final SqlToken Close = new SqlToken(TokenKind.Close, ")", -1);
	public static final SqlToken Comma = new SqlToken(TokenKind.Comma, ",", -1);
	public static final SqlToken Dot = new SqlToken(TokenKind.Dot, ".", -1);

	public final TokenKind Kind;
	public final String Value;
	public final int Position;
	public boolean WasQuoted;
	public String OpenQuote;
	public String CloseQuote;

	public SqlToken(TokenKind kind, String value, int position)
	{
		Kind = kind;
		Value = value;
		Position = position;
	}

	SqlToken(String value, int position, String openQuote, String closeQuote)
	{
		this(TokenKind.Identifier, value, position);
		WasQuoted = true;
		OpenQuote = openQuote;
		CloseQuote = closeQuote;
	}

	public boolean IsEmpty()
	{
		return Kind == TokenKind.None;
	}

	public boolean IsParameter()
	{
		return Kind == TokenKind.Parameter;
	}

	/**
	 * Whether the token is the given keyword or symbol, ignoring case. String literals and quoted
	 * identifiers never match, so 'FROM' or "FROM" is not the keyword FROM.
	 */
	public boolean equals(String text)
	{
		return Value != null && text != null && Kind != TokenKind.Str && !WasQuoted && Value.equalsIgnoreCase(text);
	}

	@Override
	public String toString()
	{
		if (Kind == TokenKind.Str)
			return "'" + Value + "'";
		return WasQuoted ? OpenQuote + Value + CloseQuote : String.valueOf(Value);
	}
}
