package JalraTor;

import java.util.HashMap;
import java.util.Vector;

public abstract class SourceBuilder
{
    private static final String INDENT = "  ";
    private static final String CONTEXT_NAME = "ctx";

	protected StringBuffer buffer = new StringBuffer();
	private int indentLevel = 0;
	private HashMap<String, Integer> nameCounts = new HashMap<String, Integer>();
	/**
	 * Null until setParameters is called; the parameter getters then fall back to their defaults.
	 */
	private ResultRow parameters = null;

	/**
	 * Create a new source builder.
	 */
	public SourceBuilder()
	{
		// The context base name is reserved at construction, so getContextVariable yields "ctx"
		// before any newContextVariable call; the first nested context becomes "ctx1".
		try { newVariable(CONTEXT_NAME); } catch (ConnectorException ce) {}
	}
	
	/**
	 * Get the programming language supported by this builder.
	 * 
	 * @return this builder's programming language.
	 */
	public abstract String languageName();
	
	/**
	 * Get the generated source code.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return buffer.toString();
	}

	/**
	 * Indent the following lines.
	 * 
	 * @return this source builder.
	 */
	public SourceBuilder indent()
	{
		// The indent is appended immediately as well as raising the level, so a call made just
		// after newLine indents the current line too.
		indentLevel++;
		buffer.append(INDENT);
		return this;
	}

	/**
	 * Unindent the following lines.
	 * 
	 * @return this source builder.
	 */
	public SourceBuilder outdent()
	{
		// Extra outdent calls clamp at zero rather than going negative, so newLine never sees a
		// negative level.
		indentLevel--;
		if (indentLevel < 0)
			indentLevel = 0;
		// Removes one indent only when the buffer ends with exactly that indent, i.e. right after
		// newLine; text already written on the line is left alone.
		if (buffer.length() >= INDENT.length())
		{
			if (INDENT.equals(buffer.substring(buffer.length() - INDENT.length())))
				buffer.setLength(buffer.length() - INDENT.length());
		}
		return this;
	}

	/**
	 * Add a newline and indent the level.
	 * 
	 * @return this source builder.
	 */
	public SourceBuilder newLine()
	{
		buffer.append(StringUtils3.NEW_LINE);
		for (int i = indentLevel;i > 0;--i)
		{
			buffer.append(INDENT);
		}
		return this;
	}

	/**
	 * Ends the current statement.
	 * 
	 * @return this source builder.
	 */
	public SourceBuilder endStatement()
	{
		return append(";").newLine();
	}

	/**
	 * Appends a string value to the output. Nothing is appended if the value is null.
	 * 
	 * @param val the string value to append.
	 * @return this source builder. 
	 */
	public SourceBuilder append(String val)
	{
		if (val != null)
			buffer.append(val);
		return this;
	}
	
	/**
	 * Append a comment value escaped for the target language and append.
	 * 
	 * @param val the comment value to escape and append.
	 * @return this source builder.
	 */
	public SourceBuilder comment(String val)
	{
		return appendEscaped(val, "//", "//", "");
	}
	
	/**
	 * Append the text of the node as an escaped comment.
	 * 
	 * @param node the node whose text is appended.
	 * @return this source builder.
	 */
	public SourceBuilder appendValue(XmlNode node)
	{
		return comment(node.source.substring(node.start, node.end));
	}
	
	/**
	 * Format the provided values as a string and append them to the output.
	 * 
	 * @param formatString the format string.
	 * @param values the remaining arguments to be format into the string.
	 * @return this source builder.
	 */
	public SourceBuilder append(String formatString, String ... values)
	{
		buffer.append(StringUtils3.format(formatString, values));
		return this;
	}

	/**
	 * Append a quoted string to the output.
	 * 
	 * @param val the string to append.
	 * @return this source builder.
	 */
	public SourceBuilder appendQuoted(String val)
	{
		return appendEscaped(val, "\"", "  + \"", "\"");
	}
	
	/**
	 * Indicates how many characters to truncate from the end of the buffer.
	 * 
	 * @param truncateLength the number of characters to truncate. 
	 * 
	 * @return this source builder.
	 */
	public SourceBuilder truncate(int truncateLength)
	{
		// No bounds check: a length larger than the buffer makes setLength throw.
		buffer.setLength(buffer.length() - truncateLength);
		return this;
	}

	/**
	 * Gets the variable name for the requested variable base name.
	 * 
	 * @param baseName the base name of the variable.
	 * @return the full name of the nth instance of the variable base name.
	 * 
	 * @throws ConnectorException 
	 */
	public String getVariable(String baseName)
		throws ConnectorException
	{
		// A negative count means every instance of the name has been released, so it is reported
		// like an unknown name.
		if (StringUtils3.isNullOrEmpty(baseName) || 
				!nameCounts.containsKey(baseName) ||
				nameCounts.get(baseName) < 0)
		{
			throw new ConnectorException("rsb:compile", "Cannot find variable named: " + baseName + ".");
		}

		// Count 0 gives the bare base name, count n gives base plus n: "row", then "row1", "row2".
		int count = nameCounts.get(baseName);
		if (count > 0)
			baseName += count;

		return baseName;
	}

	/**
	 * Reserves a new variable and increments the use count for the base name.
	 * 
	 * @param baseName the base name of the variable.
	 * @return the full name of the new variable.
	 * 
	 * @throws ConnectorException 
	 */
	public String newVariable(String baseName)
		throws ConnectorException
	{
		if (StringUtils3.isNullOrEmpty(baseName))
		{
			throw new ConnectorException("rsb:compile", "The basename should not be empty.");
		}

		// Starts at -1 so the first reservation stores 0 and yields the bare name.
		int count = -1;
		if (nameCounts.containsKey(baseName))
		{
			count = nameCounts.get(baseName);
		}
		nameCounts.put(baseName, count+1);

		return getVariable(baseName);
	}

	/**
	 * Releases the most recently created variable and decrements the use count for the base name.
	 * 
	 * @param baseName the base name of the variable.
	 * @return the full name of the released variable.
	 * 
	 * @throws ConnectorException 
	 */
	public String releaseVariable(String baseName)
		throws ConnectorException
	{
		if (StringUtils3.isNullOrEmpty(baseName))
		{
			throw new ConnectorException("rsb:compile", "The basename should not be empty.");
		}

		// The name is read before the decrement so the caller gets the variable being released,
		// not the one now in scope.
		String name = getVariable(baseName);

		int count = nameCounts.get(baseName);
		nameCounts.put(baseName, count-1);

		return name;
	}

	/**
	 * Reserves a new context variable.
	 * 
	 * @return the name of the new context variable.
	 * 
	 * @throws ConnectorException 
	 */
	public String newContextVariable()
		throws ConnectorException
	{
		return newVariable(CONTEXT_NAME);
	}

	/**
	 * Retrieves the most recent context variable.
	 * 
	 * @return the name of the context variable.
	 * 
	 * @throws ConnectorException 
	 */
	public String getContextVariable()
		throws ConnectorException
	{
		return getVariable(CONTEXT_NAME);
	}
	
	/**
	 * Releases the most recently created context variable.
	 * 
	 * @return the name of the released context variable.
	 * 
	 * @throws ConnectorException 
	 */
	public String releaseContextVariable()
		throws ConnectorException
	{
		return releaseVariable(CONTEXT_NAME);
	}

	public SourceBuilder appendContext()
		throws ConnectorException
	{
		return append(getContextVariable());
	}

	/**
	 * Gets the parameters that alter the behavior of this builder.
	 * 
	 * @return a ResultRow that represents the parameters that alter the behavior of this builder.
	 */
	public ResultRow getParameters()
	{
		return parameters;
	}

	/**
	 * Sets the parameters that alter the behavior of this builder.
	 * 
	 * @param parameters the parameters that alter the behavior of this builder.
	 */
	public void setParameters(ResultRow parameters)
	{
		this.parameters = parameters;
	}

	/**
	 * Gets a boolean parameter from the parameter collection. If not found, the default is returned. 
	 * 
	 * @param name the parameter name.
	 * @param def the default value.
	 * @return the parameter value, or the default.
	 * @throws ConnectorException 
	 */
	public boolean getBooleanParameter(String name, boolean def)
		throws ConnectorException
	{
		if (parameters!=null && !StringUtils3.isNullOrEmpty(name) && !StringUtils3.isNullOrEmpty(parameters.getAttribute(name)))
			return StringUtils3.equalsIgnoreCase(parameters.getAttribute(name), "true");
		return def;
	}

	/**
	 * Gets a string parameter from the parameter collection. If not found, the default is returned. 
	 * 
	 * @param name the parameter name.
	 * @param def the default value.
	 * @return the parameter value, or the default.
	 * @throws ConnectorException 
	 */
	public String getStringParameter(String name, String def)
		throws ConnectorException
	{
		if (parameters!=null && !StringUtils3.isNullOrEmpty(name) && !StringUtils3.isNullOrEmpty(parameters.getAttribute(name)))
			return parameters.getAttribute(name);
		return def;
	}

	/**
	 * Helper function for escaping a string.
	 * 
	 * @param val the value to escape.
	 * @param enclose the text that the string should be started with.
	 * @param lineStart the text that should be used at the start of every line.
	 * @param lineEnd the text that should be used at the end of every line.
	 * @return this source builder.
	 */
	protected SourceBuilder appendEscaped(String val, String enclose, String lineStart, String lineEnd)
	{
		// A null value is written as the literal null without enclosing text.
		if (val == null)
			return append("null");

		buffer.append(enclose);
		for (int i=0;i<val.length();++i)
		{
			char ch = val.charAt(i);
			switch (ch)
			{
				case '"':
				case '\\':
					buffer.append('\\').append(ch);
					break;
				case '\b':
					buffer.append("\\b");
					break;
				case '\f':
					buffer.append("\\f");
					break;
				case '\r':
					buffer.append("\\r");
					break;
				case '\n':
					// Each newline in the value closes the current output line with lineEnd and
					// opens the next with lineStart, so a multi-line quoted string becomes "a\n"
					// then a new line  + "b".
					buffer.append("\\n").append(lineEnd);
					newLine();
					buffer.append(lineStart);
					break;
				case '\t':
					buffer.append("\\t");
					break;
				default:
					buffer.append(ch);
					break;
			}
		}
		// Only lineEnd is written at the end; the enclose text is never written a second time.
		buffer.append(lineEnd);
		return this;
	}

	/**
	 * Escape a name to be a valid identifier
	 * 
	 * @param name the name to escape for use as an identifier
	 * @return the escaped identifier
	 */
	protected static String escapeIdentifier(String name)
	{
		// Only '.', ':' and '-' are replaced; "my.file-v2" becomes "my_file_v2".
		return StringUtils3.replace(StringUtils3.replace(StringUtils3.replace(name, ".", "_"), ":", "_"), "-", "_");
	}

	/**
	 * Helper function for throwing a failure when an unsupported feature is used.
	 * 
	 * @param feature the feature to identify in the exception message.
	 * @throws ConnectorException 
	 */
	public void unsupported(String feature)
		throws ConnectorException
	{
		throw new ConnectorException("rsb:compile", feature + " is not supported in " + languageName() + ".");
	}

	/**
	 * Gets the correct SourceBuilder class based on the language name.
	 * 
	 * @param language the name of the programming language used by an implementation of SourceBuilder.
	 * @return the relevant implementation of SourceBuilder.
	 * @throws ConnectorException if the language name is not supported.
	 */
	public static SourceBuilder create(String language)
		throws ConnectorException
	{
		// No language means the default CodeBuilder; names are matched ignoring case.
		if (StringUtils3.isNullOrEmpty(language))
			return new CodeBuilder();
		if (StringUtils3.equalsIgnoreCase(language, "aspx") || StringUtils3.equalsIgnoreCase(language, "asp.net"))
			return new AspxCodeBuilder();
		else if (StringUtils3.equalsIgnoreCase(language, "jsp"))
			return new JspCodeBuilderInfo();
		throw new ConnectorException("rsb:compile", "Unsupported compile language: "+language+".");
	}
	
	public static String classPathFor(String path) {
		return classPathForOption(path, false);
	}
	
	// Builds a dotted class path from the directory parts of the path.
	public static String classPathForOption(String path, boolean normalize) {
		// Forward slashes are turned into backslashes so both separators split the same way.
		String [] parts = StringUtils3.split(StringUtils3.replace(path, "/", "\\"), true, "\\");
		Vector<String> paths = new Vector<String>();
		
		// Both branches add the same root, so normalize does not change the result.
		if (normalize)
			paths.add("rssbus");                               
	    else
            paths.add("rssbus");               

		// The last part is the file name and is skipped; ".." drops the previous entry, which can
		// remove the root too, and "~" is ignored.
		for (int i = 0; i < parts.length-1; i++) {
			if (parts[i].equals("..")) {
				if (paths.size() > 0) {
					paths.setSize(paths.size() - 1);
				}
			} else  if (!parts[i].equals("~")) {
				paths.add(escapeIdentifier(parts[i]));
			}
		}
		
		return StringUtils3.join(".", paths.toArray(new String[paths.size()]));
	}

	public static String classNameFromFile(String filename)
			throws ConnectorException {
		filename = StringUtils3.replace(filename, "/", "\\");
		String [] parts = StringUtils3.split(filename, true, "\\");
		// Returns the file name with its extension, escaped, so "a/b.rsb" gives "b_rsb".
		if (parts.length > 0)
			return escapeIdentifier(parts[parts.length-1]);
		else
			throw new ConnectorException("", "Cannot get class name from filename: " + filename);
	}
}
