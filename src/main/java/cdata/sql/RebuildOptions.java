package cdata.sql;

import java.text.MessageFormat;

/**
 * How SQL is written for a target: the identifier quoting, the parameter marker, which row
 * limiting syntax it takes and how it stores unquoted identifiers.
 */
public class RebuildOptions implements Cloneable
{
	public static final RebuildOptions SQL = new RebuildOptions("[%s]", "@{0}", false, true, true, false, false);
	public static final RebuildOptions SQLite = new RebuildOptions("\"%s\"", "?", true, false, true, false, false);
	public static final RebuildOptions MySQL = new RebuildOptions("`%s`", "?", true, false, true, false, false);
	public static final RebuildOptions PostgreSQL = new RebuildOptions("\"%s\"", "?", true, false, true, false, true);
	public static final RebuildOptions Oracle = new RebuildOptions("\"%s\"", ":{0}", false, false, true, true, false);
	public static final RebuildOptions DB2 = new RebuildOptions("\"%s\"", "?", false, false, true, true, false);

	private final String identifierPattern;
	private String paraNamePattern;
	private boolean useLimit;
	private boolean useTop;
	private boolean useOffset;
	private boolean storesUpperCaseIdentifiers;
	private boolean storesLowercaseIdentifiers;
	private boolean resolveParameterValues;

	/**
	 * @param identifierPattern the quoted form of an identifier, with %s for the name, as in "%s"
	 * @param paraNamePattern the parameter marker: ?, a pattern with {0} or %s for the bare
	 *        parameter name, or a prefix such as @ put before the bare name
	 */
	public RebuildOptions(String identifierPattern, String paraNamePattern, boolean useLimit, boolean useTop,
			boolean useOffset, boolean storesUpperCaseIdentifiers, boolean storesLowercaseIdentifiers)
	{
		this.identifierPattern = identifierPattern;
		this.paraNamePattern = paraNamePattern;
		this.useLimit = useLimit;
		this.useTop = useTop;
		this.useOffset = useOffset;
		this.storesUpperCaseIdentifiers = storesUpperCaseIdentifiers;
		this.storesLowercaseIdentifiers = storesLowercaseIdentifiers;
	}

	@Override
	public RebuildOptions clone()
	{
		try {
			return (RebuildOptions) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The opening and closing quote of an identifier.
	 */
	public String[] getOpenCloseQuote()
	{
		int at = identifierPattern.indexOf("%s");
		return new String[] {identifierPattern.substring(0, at), identifierPattern.substring(at + 2)};
	}

	/**
	 * Quotes a name as one identifier, doubling any closing quote inside it.
	 */
	public String quoteIdentifier(String name)
	{
		if (name == null)
			return null;
		String close = getOpenCloseQuote()[1];
		String escaped = close.isEmpty() ? name : name.replace(close, close + close);
		return String.format(identifierPattern, escaped);
	}

	/**
	 * Quotes each dot-separated part of a name, as in "schema"."table".
	 */
	public String quoteIdentifierWithDot(String name)
	{
		if (name == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (String part : name.split("\\.", -1)) {
			if (sb.length() > 0)
				sb.append('.');
			sb.append(quoteIdentifier(part));
		}
		return sb.toString();
	}

	/**
	 * Writes a parameter name, such as @p1, as the target's marker.
	 */
	public String formatParameter(String name)
	{
		if (paraNamePattern == null || name == null)
			return name;
		String bare = name.replaceFirst("^[@:?$]+", "");
		if (paraNamePattern.contains("{0}"))
			return MessageFormat.format(paraNamePattern.replace("'", "''"), bare);
		if (paraNamePattern.contains("%s"))
			return String.format(paraNamePattern, bare);
		return "?".equals(paraNamePattern) ? paraNamePattern : paraNamePattern + bare;
	}

	public String getParaNamePattern()
	{
		return paraNamePattern;
	}

	public void setParaNamePattern(String paraNamePattern)
	{
		this.paraNamePattern = paraNamePattern;
	}

	public boolean getUseLimit()
	{
		return useLimit;
	}

	public void setUseLimit(boolean useLimit)
	{
		this.useLimit = useLimit;
	}

	public boolean getUseTop()
	{
		return useTop;
	}

	public boolean getUseOffset()
	{
		return useOffset;
	}

	public void setUseOffset(boolean useOffset)
	{
		this.useOffset = useOffset;
	}

	public boolean getStoresUpperCaseIdentifiers()
	{
		return storesUpperCaseIdentifiers;
	}

	public void setStoresUpperCaseIdentifiers(boolean value)
	{
		storesUpperCaseIdentifiers = value;
	}

	public boolean getStoresLowercaseIdentifiers()
	{
		return storesLowercaseIdentifiers;
	}

	public void setStoresLowercaseIdentifiers(boolean value)
	{
		storesLowercaseIdentifiers = value;
	}

	/**
	 * Whether bound parameter values are written into the SQL as literals.
	 */
	public boolean getResolveParameterValues()
	{
		return resolveParameterValues;
	}

	public void setResolveParameterValues(boolean resolveParameterValues)
	{
		this.resolveParameterValues = resolveParameterValues;
	}
}
