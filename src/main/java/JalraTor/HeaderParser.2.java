package JalraTor;

/**
 * Splits a raw header block into lines and reports each header name, its value and its
 * ';'-separated parameters to the listener.
 */
class HeaderParser {

	private HeaderListener listener;
	private DelimitedTokenizer buffer;

	/**
	 * Creates a new header parser.
	 * @param listener the listener
	 */
	public HeaderParser(HeaderListener listener) {
		this.listener = listener;
		this.buffer = new DelimitedTokenizer();
	}

	/**
	 * Parses the specified header.
	 * @param headerValue the raw header
	 */
	public void parse(String headerValue) {
		// Removes a CRLF followed by a space first, so folded continuation lines join the line
		// before them before splitting.
		String data = headerValue.replaceAll("\r\n ","");
		String line;
		int next;
		// The step of two skips the CRLF pair; on the last line next equals the length and the
		// loop ends.
		for(int i = 0; i < data.length(); i = next + 2) {
			next = data.indexOf("\r\n", i);
			if(next == -1) next = data.length();
			line = data.substring(i, next).trim();

			parseLine(line);
		}
	}

	private void parseLine(String line) {
		buffer.setDelimiter(':');
		buffer.setInput(line);

		// Only the first ':' splits name from value, so later colons stay in the value.
		String name = buffer.nextToken();
		String value = buffer.remainingText();

		buffer.setDelimiter(';');
		buffer.setInput(name);

		// Without a listener the line is tokenized but nothing is reported.
		if(listener == null) return;

		// The first ';' token of the name part is the header name; any further tokens are
		// "key=value" parameters.
		if(buffer.hasMoreTokens()) listener.onHeader(buffer.nextToken(), value);

		while(buffer.hasMoreTokens()) {
			CsvValue token = readToken(buffer.nextToken(), '=');
			listener.onParameter(token.value, token.unescape());
		}
	}
	private CsvValue readToken(String input, char delimiter) {
		DelimitedTokenizer buffer = new DelimitedTokenizer();
		CsvValue token = new CsvValue();

		buffer.setDelimiter(delimiter);
		buffer.setInput(input);

		if(buffer.hasMoreTokens()) token.value = buffer.nextToken();
		// Everything after the first '=' stays raw and is unescaped by the caller.
		token.rawValue = buffer.remainingText();

		return token;
	}
}
