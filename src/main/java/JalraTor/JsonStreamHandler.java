/*
 * Reads and writes a flat JSON object of string name/value pairs for the connector's operation
 * context. readFrom buffers all of its input and hands the text to an event parser. The parser
 * calls startElement, characters and endElement, which store each unescaped value in the context.
 * Errors raised inside these callbacks are kept in pendingError and rethrown once parsing ends.
 * writeTo writes the row's attributes, either all of them or those under a prefix, as quoted and
 * escaped pairs.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

class JsonStreamHandler extends BaseStreamHandler implements JsonElementSink {

	private static String FORMAT_JSON = "json";
	private static String EMPTY = "";
	
    /**
     * Callbacks cannot throw, so they keep the latest exception here; readFrom rethrows its
     * message.
     */
    private Exception pendingError = null;
    /**
     * Holds the text of the value being read; startElement replaces it and endElement consumes it.
     */
    private StringBuffer buffer;

    @Override
    public void reset() {
    	pendingError = null;
        buffer = new StringBuffer();
    }
    
	//----------------
	// Reader
	//----------------
    
	@Override 
	public void readFrom(InputStreamReader isReader) throws ConnectorException { 
		checkState(); 
		// The parser reports to this object through the JsonElementSink callbacks below.
		JsonEventParser ir = new JsonEventParser(this, new Object());
		
		ir.setStrict(false);
		ir.setValidating(false);
		
		final int BUFFER_SIZE = 1024; 
		char[] cbuf = new char[BUFFER_SIZE]; 
		int read = 0;
		// This local buffer shadows the field and only holds the raw input, not element text.
		StringBuffer buffer = new StringBuffer();
		
		try
		{
			// The whole input is read into memory before parsing; a read of 0 or -1 ends the loop.
			while ((read = isReader.read(cbuf, 0, BUFFER_SIZE)) > 0)
				buffer.append(cbuf, 0, read);
		}
		catch(Exception e)
		{
			throw new ConnectorException("rsb:read", "Unable to read from the file.");
		}
		// parse the buffered text
		ir.parse(buffer.toString()); 
			
		// Only the last stored error is reported, and only after the parser has finished.
		if (pendingError != null) 
			throw new ConnectorException("rsb:read", pendingError.getMessage()); }

	//----------------
	// Writer
	//----------------
    
	@Override 
	public void writeTo(OutputStreamWriter rsWriter) throws ConnectorException { 
		checkState();
		ResultRow row = getContext().getDatabase(); 
		try { 
			rsWriter.write("{");
			String prefix = row.getAttribute("prefix");
			String[] colNames = new String[0];
			
			if ((prefix == null) || prefix.equals(EMPTY)) 
			{ 
				// if no prefix was specified return all columns.
				colNames = row.getAllNames(); 
			} 
			else 
			{  
				// if prefix is specified return the columns with matching prefix 
				
				// a prefix without a colon matches every column under it
				if (prefix.indexOf(':') == -1) 
				{ 
					// For example, "user" becomes "user:*".
					prefix = prefix + ":*";
				} 
				colNames = row.getNames(prefix); 
			}
			
			for (int x = 0; x < colNames.length; x++) 
			{ 
				String currentCol = colNames[x];
				String value = EMPTY;
				
				// a column with several values is written once per value as name#index
				int vCount = row.getAttributeCount(currentCol); 
				// Commas go between columns, and a multi-valued column also separates its own
				// entries, which gives {"a#1":"x","a#2":"y"}.
				if (x > 0)
					rsWriter.write(',');
				
				if (vCount > 1)
				{ 
					for (int y = 0; y < vCount; y++) 
					{ 
						String colName = currentCol + "#" + Integer.toString((y + 1));
						if (y > 0)
							rsWriter.write(','); 
						writePair(rsWriter, colName, row.getAttribute(colName)); 
					} 
				} 
				else 
				{ 
					// write out normally
					writePair(rsWriter, currentCol, row.getAttribute(currentCol)); 
				}
			}
		
			rsWriter.write("}");  
		}
		catch (Exception e) 
		{ 
			// Any failure, including one from the row, becomes the same generic write error.
			throw new ConnectorException("rsb:write", "Unable to write to file."); 
		} 
	}
	
	private static void writePair(OutputStreamWriter writer, String colName, String value) throws IOException {
		writer.write('\"');
		writer.write(escape(colName));
		writer.write('\"');
		writer.write((":"));
		writer.write('\"');
		writer.write(escape(value));
		writer.write('\"');
	}

	/**
	 * Returns aText unchanged when nothing needs escaping. Otherwise it copies runs of plain
	 * characters in blocks between escapes. Quote, backslash, tab, CR, LF, backspace and form feed
	 * get short escapes, while '<', '>', apostrophe and other characters below 0x20 get a unicode
	 * escape with four hex digits, such as 003c for '<'.
	 */
	private static String escape(String aText) {
		// Null and empty both give an empty string, so a null attribute is written as "".
		if (((aText == null) || aText.equals(EMPTY))) {
			return EMPTY;
		}

		char c = 0;
		final int lLength = aText.length();
		int block_offset = 0;
		int block_length = 0;
		StringBuffer src = null;

		for (int i = 0; i < lLength; i++) {
			c = aText.charAt(i);

			if ((c <= 0x001F) || (c == '\r') || (c == '\t') || (c == '\"')
					|| (c == '\'') || (c == '<') || (c == '>')
					|| (c == '\\') || (c == '\n') || (c == '\b') || (c == '\f')) {
				if (src == null)
					src = new StringBuffer();

				if (block_length > 0) {
					src.append(aText.toCharArray(), block_offset, block_length);
					block_length = 0;
				}

				// The plain block restarts just after the escaped character, and block_length
				// counts plain characters since then.
				block_offset = i + 1;
				block_length = 0;
			}

			switch (c) {
				case '\\':
					src.append("\\\\");
					break;
				case '\"':
					src.append("\\");
					src.append('\"');
					break;
				case '\t':
					src.append("\\t");
					break;
				case '\r':
					src.append("\\r");
					break;
				case '\b':
					src.append("\\b");
					break;
				case '\n':
					src.append("\\n");
					break;
				case '\f':
					src.append("\\f");
					break;
				case '<':
				case '>':
				case '\'':
					appendUnicodeEscape(src, c);
					break;
				default: {
					if (c <= 0x001F) {
						appendUnicodeEscape(src, c);
					} else {
						block_length++;
					}
				}
			}
		}

		if (src == null) {
			return aText;
		}
		// Flushes the plain characters that follow the last escape.
		if (block_length > 0) {
			src.append(aText.toCharArray(), block_offset, block_length);
		}

		return src.toString();
	}

	/**
	 * Drops the first and last characters of s (the surrounding quotes) and then decodes backslash
	 * escapes; an escaped backslash yields one backslash, and an unknown escape letter raises an
	 * error.
	 */
	private static String unescape(String s) throws ConnectorException {
		StringBuffer sb = new StringBuffer();
		s = s.substring(1, s.length() -1);
		boolean lastWasEscape = false;
		for (int i=0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				if (lastWasEscape == true) {
					sb.append("\\");
					lastWasEscape = false;
				}
				else 
					lastWasEscape = true;
			}
			else { 
				if (lastWasEscape == true) { 
					if ((c == '\"') || (c == '\'') || (c == '/'))
						sb.append(c);
					else if (c == 'b')
						sb.append('\b');
					else if (c == 'f')
						sb.append('\f');
					else if (c == 'n')
						sb.append('\n');
					else if (c == 'r') 
						sb.append('\r');
					else if (c == 't')
						sb.append('\t'); 
					else if (c == 'u') {
						// The four hex digits must all lie before the end of s; a backslash-u
						// followed by 0041 gives 'A'.
						if (i + 4 < s.length()) {
							String digits = s.substring(i+1, i+5);
							char newC = (char)Integer.parseInt(digits, 16);
							sb.append(newC);
							i += 4;
						} else {
							throw new ConnectorException("rsb:read", "Bad escape character.");
						}
					}
					else {
						throw new ConnectorException("rsb:read", "Bad escape character.");
					}
					lastWasEscape = false;
				} else { 
					sb.append(c); 
				}
			}
		}
		return sb.toString();
	}

	private static void appendUnicodeEscape(final StringBuffer sb, final char c) {
		// OR-ing with 0x10000 forces five hex digits, so substring(1) leaves exactly four with
		// leading zeros: 0x1F gives "1001f", then "001f".
		final String hex = Integer.toHexString(0x10000 | c).substring(1);
		sb.append('\\').append('u').append(hex);
	}

	/**
	 * Collects the text of the current value until endElement stores it.
	 */
	@Override
	public void characters(String msg) { 
		try { 
			buffer.append(msg); 
		} catch (Exception e) { 
			pendingError = e; 
		} 
	}

	@Override
	public void endElement(String msg) { 
		OperationContext ctx = getContext(); 
		try { 
			// An element named json, in any case, ends the object and commits the context; any
			// other name stores its buffered text, unescaped, under that name.
			if (msg.toLowerCase().equals(FORMAT_JSON)) {
        		ctx.commit();
        		
			} else ctx.putString(msg, unescape(buffer.toString())); 
		} catch (Exception e) { 
			pendingError = e; 
		} 
	}

	@Override
	public void parseError(int status, String msg) { 
		// Parse errors are held like callback errors, and readFrom reports them as status:message.
		pendingError = new ConnectorException("rsb:read", status + ":" + msg); }

	@Override
	public void warning(String msg) {}

	@Override
	public void startElement(String msg) { 
		OperationContext ctx = getContext();
        buffer = new StringBuffer(); 

		try 
		{ 
			// Opening the json element calls removeAttribute with "*" on the schema before values
			// are stored; failures here are ignored, unlike in endElement.
			if (msg.toLowerCase().equals(FORMAT_JSON))
			{
        		ctx.getSchema().removeAttribute("*");
			}
		} 
		catch(Exception ex) 
		{} 
	}
}
