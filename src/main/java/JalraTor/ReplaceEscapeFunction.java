/*
 * Formats a string by putting an escape character before each occurrence of a target character,
 * except that a doubled target collapses to one unescaped copy; describe returns the markup that
 * documents the two required inputs.
 */
package JalraTor;

public class ReplaceEscapeFunction extends AttributeFormatter2 implements SqlNameMapper  {

	@Override
	public String describe() {
		// Returns fixed markup describing usage, the two required single-character inputs and the
		// output.
		return "<rsb:info title='[rss:attr | escapecharacter(toescape, escapewith)]' desc='Escapes toescape with escapewith.'>"
		       + "<ns prefix=HTML             name=http://www.formatter.example/formatters/html />"
       		   + "<input name='toescape' desc='The character to escape.' required='true' />"
       		   + "<input name='escapewith' desc='The character to escape the character.' required='true' />"
		       + "<output desc='The escaped string.'/></rsb:info>";
	}

	/**
	 * Only the first character of each argument is used; empty arguments raise ConnectorException.
	 */
	@Override
	public String formatSingle(String toFormat, String[] formattingArgs)
			throws ConnectorException {
		// Fewer than two arguments is rejected; any arguments beyond the second are ignored.
		if (formattingArgs.length < 2) {
			throw new ConnectorException(StringUtils3.functionName(this),
					"You passed an incorrect number of arguments to " + StringUtils3.functionName(this)); 
		}

		if (formattingArgs[0].length() > 0 && formattingArgs[1].length() > 0) {
			String res = ""; 
			
			char toEscape = formattingArgs[0].charAt(0);
			char escapeWith = formattingArgs[1].charAt(0);
			
			// With target '"' and escape '\', input a"b""c becomes a\"b"c: a lone target is
			// prefixed, a doubled pair is emitted once and the index skips its second character,
			// and a target at the very end is also prefixed.
			for (int i = 0; i < toFormat.length(); i++) {
				if (toFormat.charAt(i) == toEscape) {
					if (i + 1< toFormat.length())
					{
						if (toFormat.charAt(i + 1) != toEscape) {
							res += escapeWith;
							res += toFormat.charAt(i);
						} else {
							res += toFormat.charAt(i);
							i++;
						}
					} else {
						res += escapeWith;
						res += toFormat.charAt(i);
					}	
				} else {
					res += toFormat.charAt(i);
				}
			}
			
			return res; 
		} else { 
			throw new ConnectorException(StringUtils3.functionName(this),
					"You passed incorrect arguments to " + StringUtils3.functionName(this)); 
		}
	}

}
