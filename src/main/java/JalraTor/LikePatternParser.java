/*
 * Turns a LIKE-style pattern into one CharFlags token per character and can rebuild the pattern
 * with escaping backslashes removed. tokenize() must run before unescape(), which otherwise
 * returns null and caches nothing.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.List;

class LikePatternParser
{
	private List<CharFlags> tokens;
	private String unescaped;
	private String pattern;
	private int length;
	private int position;

	public LikePatternParser(String pattern)
	{
		this.pattern = pattern;
		this.position = 0;
		this.length = pattern.length();
		this.tokens = new ArrayList<CharFlags>();
	}

	public CharFlags[] tokenize()
	{
		// escaped records whether the previous character was a backslash, so each token's escape
		// flag describes the character before it. In a\%, the % token is flagged both escaped and
		// wildcard.
		boolean escaped = false;

		while (this.position < this.length)
		{
			boolean wildcard = false;
			boolean escapedend = false;

			char symbol = this.pattern.charAt(this.position);

			if (symbol == '\\')
			{
				escapedend = true;
			}
			else if (symbol == '%')
			{
				wildcard = true;
			}

			CharFlags token = new CharFlags(symbol, wildcard, escaped);

			this.tokens.add(token);

			escaped = escapedend;
			// position is not reset, so a second call adds nothing and returns the same tokens.
			this.position += 1;
		}

		return this.tokens.toArray(new CharFlags[this.tokens.size()]);
	}

	public String unescape()
	{
		// The result is built once and then cached; an empty token list returns null without
		// caching.
		if (this.unescaped == null)
		{
			if (this.tokens == null || this.tokens.size() == 0)
			{
				return null;
			}

			StringBuilder unescapedBuffer = new StringBuilder();

			for (int idx = 0; idx < this.tokens.size(); ++idx)
			{
				CharFlags token = this.tokens.get(idx);
				char symbol = token.getSymbol();

				if (token.getSymbol() == '\\')
				{
					// A backslash whose token is not marked trailing is dropped when the next
					// symbol is %, _, ^, [, ] or another backslash; so 50\% gives 50%.
					if (!token.isTrailing() && idx + 1 < this.tokens.size())
					{
						char nextSymbol = this.tokens.get(idx + 1).getSymbol();

						if (nextSymbol == '%' || nextSymbol == '_' || nextSymbol == '^' || nextSymbol == '[' || nextSymbol == ']' || nextSymbol == '\\')
						{
							continue;
						}
					}
				}

				unescapedBuffer.append(symbol);
			}

			this.unescaped = unescapedBuffer.toString();
		}

		return this.unescaped;
	}
}
