package JalraTor;

import java.util.Vector;

/**
 * One step of a value formatter: the formatter of its name, run on the value that the step
 * before it gave, with its parameters evaluated as arguments. A step with no name, as in a plain
 * "[name]", gives the value as it stands.
 */
class FormatStep
{
	private static final ExtensionLoader LOADER = new ExtensionLoader();

	private String name;
	private Vector parameters;
	private String source;
	private XmlNode node;

	public FormatStep(String name, Vector parameters, String source, XmlNode node)
	{
		this.name = name;
		this.parameters = parameters;
		this.source = source;
		this.node = node;
	}

	public FormatStep(XmlNode node, String source)
	{
		this(null, new Vector(), source, node);
	}

	/**
	 * Makes sure the formatter of the step can be loaded, so that an unknown name is reported
	 * before any value is formatted.
	 */
	public void prepare(RequestContext ns, String value) throws ConnectorException
	{
		if (this.name != null)
		{
			loadFormatter(ns);
		}
	}

	public void prepareNamed(RequestContext ns, String name, String value) throws ConnectorException
	{
		prepare(ns, value);
	}

	/**
	 * Formats the values of the attribute on the row. A step of the feed formatter kind formats
	 * the whole row instead.
	 */
	public String formatItem(RequestContext ns, RowKey row, boolean parsed, String attribute, int kind) throws ConnectorException
	{
		String[] args = evaluateParameters(ns);
		if (this.name != null && kind == ExtensionLoader.FEED_FORMATTER_TYPE)
		{
			return LOADER.loadFeedFormatter(this.name, ns).evaluate(new ItemAdapter(row), args);
		}
		String[] values;
		if (attribute == null)
		{
			values = new String[0];
		}
		else
		{
			values = new String[Math.max(1, row.getAttributeCount(attribute, parsed))];
			for (int i = 0; i < values.length; i++)
			{
				values[i] = row.getAttributeAt(attribute, parsed, i + 1);
			}
		}
		if (this.name == null)
		{
			return values.length == 0 || values[0] == null ? "" : values[0];
		}
		return format(ns, values, args);
	}

	public String formatNamedValue(RequestContext ns, String name, String value) throws ConnectorException
	{
		return formatValue(ns, value);
	}

	public String formatValue(RequestContext ns, String value) throws ConnectorException
	{
		if (this.name == null)
		{
			return value == null ? "" : value;
		}
		return format(ns, new String[] { value }, evaluateParameters(ns));
	}

	private String format(RequestContext ns, String[] values, String[] args) throws ConnectorException
	{
		String ret = loadFormatter(ns).format2(values, args);
		return ret == null ? "" : ret;
	}

	private SqlNameMapper loadFormatter(RequestContext ns) throws ConnectorException
	{
		try
		{
			return LOADER.loadFormatter(this.name, ns);
		}
		catch (ConfigurationException ex)
		{
			throw ex;
		}
		catch (ConnectorException ex)
		{
			throw new ConfigurationException("rsb:format", ex.getMessage() + " Evaluating " + this.source, this.node);
		}
	}

	private String[] evaluateParameters(RequestContext ns) throws ConnectorException
	{
		String[] args = new String[this.parameters.size()];
		for (int i = 0; i < args.length; i++)
		{
			args[i] = ((FormatterParser) this.parameters.elementAt(i)).evaluate(ns);
		}
		return args;
	}
}
