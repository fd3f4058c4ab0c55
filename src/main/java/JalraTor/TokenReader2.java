package JalraTor;

/**
 * Splits a byte buffer into space-separated tokens, quoted strings, brace-prefixed literals and
 * balanced parenthesized groups, reading left to right from position up to limit.
 */
class TokenReader2
{
	private byte[] data;
	private int position = 0;
	private int limit;

	TokenReader2(byte[] data)
	{
		this(data, false);
	}

	/**
	 * Creates a new instance of this class.
	 *  
	 * @param data the data to read tokens from.
	 * @param stripParens <code>true</code> if parentheses should be stripped from 
	 *    the beginning and end of the specified data; otherwise <code>false</code>.
	 *    
	 */
	TokenReader2(byte[] data, boolean stripParens)
	{
		this.data = data;
		this.limit = data.length;
		// With stripParens the opening and closing parenthesis are dropped independently, so "(a
		// b" loses only its leading byte.
		if (stripParens && this.limit > 0)
		{
			// Strip parentheses from beginning and end of the data.
			if (this.data[0] == '(')
			{
				this.position = 1;
			}
			if (this.data[this.limit - 1] == ')')
			{
				this.limit--;
			}
		}
	}

	/**
	 * Reads the next token or quoted string from the data buffer.
	 * 
	 * @return the next token or quoted string, or an empty byte array if the 
	 *    end of data is reached.
	 *    
	 */
	byte[] readValue()
	{
		return readValue(true);
	}

	/**
	 * Reads the next token or quoted string from the data buffer.
	 * 
	 * @return the next token or quoted string, or an empty byte array if the 
	 *    end of data is reached.
	 *    
	 */
	byte[] readValue(boolean keepQuotes)
	{
		// Returns the shared empty array when exhausted, so callers must test length rather than
		// identity.
		if (!this.hasMore())
		{
			return SettingsBase.EMPTY_BYTES;
		}
		try
		{
			int start = this.position;
			int i;

			// Leading spaces are skipped, and start is moved to the first byte that is not a
			// space.
			for(i = this.data[this.position++]; i == ' ';)
			{
				i = this.data[this.position++];
			}
			start = this.position - 1;

			byte[] result;

			// A malformed literal with no closing brace throws, and the catch below leaves the
			// reader at limit.
			if (i == '{')
			{
				// Literal: {size} followed by CRLF and size bytes of data.
				int idx = indexOf((byte)'}', this.position);
				int valueSize = ByteUtil.parseInt(ByteUtil.toText(this.data, start + 1, idx - start - 1));
				// The literal body starts after the brace and a two-byte CRLF; for "{3}\r\nabc"
				// position becomes 3+1+2+3 = 9.
				this.position = idx + 1 + "\r\n".length() + valueSize;
				int end = this.position;
				if ((this.position < this.limit) && (this.data[this.position] == ' '))
				{
					this.position++;
				}
				result = copyRange(idx + 1 + "\r\n".length(), end);
			}
			else if (i == '"')
			{
				ByteQueue s = new ByteQueue();

	            // appendQuoted returns the index of the closing quote; adding 2 steps past it and
	            // one following separator byte.
	            this.position = (appendQuoted(this.data, this.position, s) + 2);

                result = s.toBytes();
			}
			else if (i == '(')
			{
				/*
				 *  The value includes parentheses so keep track of parentheses depth 
				 *  and keep scanning until the parentheses are in balance.
				 */
				int depth = 1;
				while (this.position < this.limit)
				{
					switch ((char)this.data[this.position++])
					{
					case '(':
						depth++;
						break;
					case ')':
						depth--;
						break;
					// A quote preceded by an even number of backslashes is a real terminator; an
					// odd count means it is escaped and the search continues.
					case '"':
						// Quoted string so skip to the position of the ending quote character.
						for (this.position = indexOf((byte)'"', this.position); this.data[this.position - 1] == '\\';)
						{
							if (this.data[this.position - 1] == '\\')
							{
								// Check for odd number of backslashes before the quote.
								int count;
								for (count = 1; this.data[this.position - 1 - count] == '\\'; count++)
								{
									// Count the backslashes.
								}
								if (count % 2 == 0)
								{
									// Found ending double-quote.
									break;
								}
							}
							this.position = indexOf((byte)'"', this.position + 1);
						}
						this.position++;
						break;
					// Literal bytes inside a group are skipped whole so parentheses or quotes
					// within them do not change depth.
					case '{':
						// Skip over literal data.
						int idx = indexOf((byte)'}', this.position);
						int valueSize = ByteUtil.parseInt(ByteUtil.toText(this.data, this.position, idx - this.position));
						this.position = idx + 1 + "\r\n".length() + valueSize;
						break;
					}
					if (depth == 0)
					{
						// Found sequence of parentheses and content.
						break;
					}
				}
				int end = this.position;
				if ((this.position < this.limit) && (this.data[this.position] == ' '))
				{
					this.position++;
				}
				// Unlike the other branches, the parenthesized value keeps its surrounding
				// parentheses.
				return copyRange(start, end);
			}
			else
			{
				/*
				 *  Normal case...scan to the next space.
				 */
				this.position = (1 + indexOf((byte)' ', this.position));

				// No space remains, so the token runs to limit; position is set one past limit so
				// the copy below ends at limit.
				if (this.position == 0)
				{
					this.position = (this.limit + 1);
				}

				result = copyRange(start, this.position - 1);
			}

			return result;
		}
		catch (IndexOutOfBoundsException e) {}

		// Any out-of-range index from malformed input ends reading rather than propagating.
		this.position = this.limit;

		return SettingsBase.EMPTY_BYTES;
	}

	/**
	 * Finds the last quoted string in the whole buffer, scanning back from limit and ignoring
	 * position.
	 */
	byte[] readQuotedString()
	{
		if (!this.hasMore())
		{
			return SettingsBase.EMPTY_BYTES;
		}

		try
		{
			int last = lastIndexOf((byte)'"');
			int first = lastIndexOfFrom((byte)'"', last - 1);

			while (this.data[first - 1] == '\\')
			{
				first = lastIndexOfFrom((byte)'"', first - 1);
			}

			return copyRange(first + 1, last);
		}
		catch (IndexOutOfBoundsException e) {}

		return SettingsBase.EMPTY_BYTES;
	}

	/**
	 * Copies bytes up to an unescaped double quote (34) into q, dropping the backslash (92) only
	 * before a quote or backslash; other escapes keep it.
	 */
	static int appendQuoted(byte[] cmd, int idx, ByteQueue q)
	{
		int limit = cmd.length;

		for (; idx < limit; idx++)
		{
			byte b = cmd[idx];

			if (b == 34)
			{
				break;
			}

			if ((b == 92) && (idx < limit - 1))
			{
				b = cmd[(++idx)];

		        if ((b != 34) && (b != 92))
		        {
		          q.appendByte((byte)92);
		        }
			}

	        q.appendByte(b);
		}

		return idx;
	}

	/**
	 * Escapes backslashes and quotes and wraps the result in quotes; with omitDoublequotes,
	 * characters at the first and last index are not escaped.
	 */
	static String quote(String value, boolean omitDoublequotes)
	{
		StringBuffer strBuf = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
		{
			char ch = value.charAt(i);
			if ((ch == '\\') || (ch == '\"'))
			{
				if (omitDoublequotes && ((i == 0) || ((i + 1) == value.length())))
				{
					// Do not escape the doublequotes at the beginning or end.
					continue;
				}
				strBuf.append('\\');
			}
			strBuf.append(ch);
		}
		return '\"' + strBuf.toString() + '\"';
	}

	boolean hasMore()
	{
		return this.position < this.limit;
	}

	private int indexOf(byte c, int start)
	{
		for (int i = start; i < this.limit; i++)
		{
			if (this.data[i] == c)
			{
				return i;
			}
		}

		return -1;
	}

	private int lastIndexOf(byte c)
	{
		return lastIndexOfFrom(c, this.limit - 1);
	}

	private int lastIndexOfFrom(byte c, int start)
	{
		for (int i = start; i >= 0; i--)
		{
			if (this.data[i] == c)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Throws if end is less than start, which readValue relies on its catch to handle.
	 */
	private byte[] copyRange(int start, int end)
	{
		byte[] value = new byte[end - start];

		System.arraycopy(this.data, start, value, 0, end - start);

		return value;
	}
}
