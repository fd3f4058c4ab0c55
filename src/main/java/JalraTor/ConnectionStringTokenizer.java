package JalraTor;

/**
 * Splits a connection string into its name=value pieces, one a call. Pieces end at ';'; a value
 * that starts with a quote runs to the matching quote and may hold ';'. A piece with no name gives
 * a token whose name is null, and one with no '=' a token whose value is null.
 */
class ConnectionStringTokenizer {
	private final String text;
	private int position;

	public ConnectionStringTokenizer(String text) {
		this.text = text == null ? "" : text;
	}

	public ConnectionStringToken next() {
		if (this.position >= this.text.length()) {
			return null;
		}
		StringBuilder current = new StringBuilder();
		char quote = 0;
		while (this.position < this.text.length()) {
			char c = this.text.charAt(this.position++);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					current.append(c);
				}
			} else if ((c == '\'' || c == '"') && current.toString().trim().endsWith("=")) {
				quote = c;
			} else if (c == ';') {
				break;
			} else {
				current.append(c);
			}
		}
		String piece = current.toString();
		int eq = piece.indexOf('=');
		String name = (eq < 0 ? piece : piece.substring(0, eq)).trim();
		ConnectionStringToken token = new ConnectionStringToken();
		token.name = name.length() == 0 ? null : name;
		token.value = eq < 0 ? null : piece.substring(eq + 1).trim();
		return token;
	}
}
