/*
 * Represents an alias element that calls another operator with a fixed set of named arguments,
 * each held as a FormatterParser. At run time execute evaluates the arguments into the request's
 * row, merges the current item into it and invokes the operator named in description. compile
 * instead emits code that rebuilds the alias from its name, target and argument strings and
 * executes it.
 */
package JalraTor;

/**
 * This element is used to "alias" an operator.
 */
public class AliasKeyword implements CompilableNode {
	static final OperatorDef ALIAS_TYPE = new OperatorDef("alias", null, null, null);
	private String aliasName = null;
	private XmlNode context;
	/**
	 * Maps argument name to its parsed value expression; a constructor fills it once, and
	 * writeKeyword and writeRsb read it.
	 */
	protected java.util.HashMap<String, FormatterParser> arguments = new java.util.HashMap<String, FormatterParser>();
	/**
	 * Holds the name of the operator that writeKeyword invokes, so it acts as the call target
	 * rather than display text.
	 */
	protected String description = "";

	/**
	 * Create an alias keyword.
	 * 
	 * @param cm  The context.
	 * @throws ConfigurationException
	 */
	public AliasKeyword(XmlNode cm) throws ConfigurationException {
		this.context = cm;
		this.aliasName = ALIAS_TYPE.buildKey(cm);
		// The target operator name is looked up in the host settings under the element's own name.
		this.description = (String) ScriptHost.getSettings().get(this.context.getName());
		try {
			java.util.Enumeration keys = cm.attributes.elements();
			while (keys.hasMoreElements()) {
				XmlAttribute p = (XmlAttribute) keys.nextElement();
				String name = p.getName();
				String value = p.getValue();
				this.arguments.put(name, new FormatterParser(value, this.context));
			}
		} catch (ConnectorException sf) {
			throw new ConfigurationException(this.aliasName, "Unable to parse keyword: " + sf.getMessage(), this.context);
		}
	}

	/**
	 * Construct an alias keyword.
	 * @param name  The alias name.
	 * @param target The target operator.
	 * @param argPairs  Argument pairs
	 * @throws ConfigurationException
	 */
	public AliasKeyword(String name, String target, String... argPairs) throws ConfigurationException {
		this.aliasName = name;
		this.description = target;

		// argPairs must alternate name and value, so ("a", "1", "b", "2") gives two arguments; an
		// odd count throws ArrayIndexOutOfBoundsException. context stays null here, so execute
		// sets no location.
		if (argPairs != null && argPairs.length > 0) {
			for (int i = 0; i < argPairs.length; i += 2) {
				this.arguments.put(argPairs[i], new FormatterParser(argPairs[i + 1], this.context));
			}
		}
	}

	@Override
	public String getName() {
		return aliasName;
	}

	@Override
	public void execute(RequestContext settings) throws ConnectorException {
		if (this.context != null) {
			settings.setLocation(this.context.location);
		}
		// exit runs in finally, so it follows both success and the onError call made before the
		// exception is rethrown.
		settings.enter(this);
		try {
			AliasKeyword.writeKeyword(this, settings);
		} catch(ConnectorException ex) {
			settings.onError(this, ex);
			throw ex;
		} finally {
			settings.exit(this);
		}
	}

	/**
	 * Invoke the aliased operator with the evaluated arguments.
	 * 
	 * @param key  The keyword.
	 * @param settings The settings to invoke the operator with.
	 * @throws ConnectorException
	 */
	static public void writeKeyword(AliasKeyword key, RequestContext settings) throws ConnectorException {
		RowKey currentRow = settings.getCurrentItem();
		RowKey row = settings.getRow();
		java.util.Enumeration keys = StringUtils3.keys(key.arguments);
		while (keys.hasMoreElements()) {
			String name = (String) keys.nextElement();
			FormatterParser value = key.arguments.get(name);
			row.put(name, value.evaluate(settings));
		}
		row.merge(currentRow);
		settings.invoke(key.description, row, null, null, null);
	}

	@Override
	public void compile(SourceBuilder stream) throws ConnectorException {
		if (stream instanceof CodeBuilder) {
			CodeBuilder rsb = (CodeBuilder) stream;
			this.writeRsb(rsb);
		} else {
			stream.unsupported(this.getName());
		}
	}

	/**
	 * Write RSB output.
	 * 
	 * @param stream
	 * @throws ConnectorException
	 */
	private void writeRsb(CodeBuilder stream) throws ConnectorException {
		// Two leading slots hold the alias name and target, followed by one name/value pair per
		// argument; three arguments give 8 entries.
		Object[] args = new Object[this.arguments.size() * 2 + 2];
		int pos = 0;
		args[pos++] = this.aliasName;
		args[pos++] = this.description;
		java.util.Enumeration keys = StringUtils3.keys(this.arguments);
		while (keys.hasMoreElements()) {
			String name = (String) keys.nextElement();
			FormatterParser value = this.arguments.get(name);
			String result = value.toString();
			args[pos++] = name;
			args[pos++] = result;
		}
		stream.append("RSBAliasKeyWord.Exec(");
		stream.appendNew("RSBAliasKeyWord", this.getName(), args).append(", ");
		stream.appendContext().append(")").endStatement();
	}
}
