package JalraTor;

import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Case branch of a select element. Matches a value exactly, by glob or by regular
 * expression, and evaluates or compiles its child elements.
 */
public class CaseMatcher implements CompilableNode
{
    /**
     * Tag names accepted for a case element.
     */
    static final OperatorDef CASE_NAMES = new OperatorDef("case", "rsb:case", "api:case", "arc:case");

	private String name = null;
    private Pattern pattern;
	private FormatterParser valueAttr;
    // 0 = exact, 1 = glob, 2 = regex
    private int matchMode;
    private XmlNode element;

    public CaseMatcher(XmlNode element) throws ConfigurationException
    {
    	this.element = element;
        name = CASE_NAMES.buildKey(element);
		matchMode = 0;

		// Parse the parent element to verify its formatters.
    	ParserFactory.createParser(this.element.getParent());

    	// A case element is only allowed directly inside a select element.
    	if (!SelectKeyword.selectKeyword.matches(this.element.getParent().getName()))
    	{
			throw new ConfigurationException(getName(), getName() + " cannot be within " + this.element.getParent().getName() + ".", this.element);
    	}

        int size = 0;
    	XmlAttribute xAttr;

		// Only the "value" and "match" attributes are accepted; any other attribute throws.
		for(Enumeration e =this.element.attributes.elements();e.hasMoreElements();)
		{
			xAttr = (XmlAttribute)e.nextElement();
			String xAttrName = xAttr.getName();
			String xAttrVal = xAttr.getValue();

			if (xAttrName.equals("value"))
			{
				this.valueAttr = new FormatterParser(xAttrVal, this.element);
			}
			else if (xAttrName.equals("match"))
			{
                if (xAttrVal.equals("exact"))
                    matchMode = 0;
                else if (xAttrVal.equals("glob"))
                    matchMode = 1;
                else if (xAttrVal.equals("regex"))
                    matchMode = 2;
				else
				{
					throw new ConfigurationException(getName(), "The attribute match can only take the values exact, glob and regex.",
                            this.element);
				}
            }
			else
			{
				throw new ConfigurationException(getName(), "Unknown attribute " + xAttrName + ".", this.element);
			}

			size++;
		}

		// "value" is required. "match" is optional and defaults to exact.
		if (this.valueAttr == null)
		{
			throw new ConfigurationException(getName(), "Attribute value must be specified.", this.element);
		}

		compilePattern();
    }

	/**
	 * Precompiles the regex pattern if match mode is regex and value is not dynamic.
	 */
	private void compilePattern() throws ConfigurationException {
		// Dynamic values depend on the request context, so they are compiled again on each match
		// call.
		if (matchMode == 2 && !valueAttr.isFormatted())
		{
			try
			{
				pattern = Pattern.compile(valueAttr.evaluate(null));
			}
			catch (ConnectorException ce)
			{
				throw new ConfigurationException(getName(), ce.getMessage(), element);
			}
		}
	}

	/** {@inheritDoc} */
    @Override
    public void execute(RequestContext context) throws ConnectorException
    {
		context.setLocation(this.element.location);
		context.enter(this);

		try
		{
			CompilableNode node;

			for(Enumeration e2=this.element.getChildren().elements(); e2.hasMoreElements();)
			{
			node = (CompilableNode)( (XmlNode) e2.nextElement() ).element;

				if (node != null)
					node.execute(context);
			}
		}
		catch(ConnectorException ce)
		{
			// The failure is reported to the context and then rethrown. The finally block still
			// calls exit, so enter and exit stay paired.
			context.onError(this, ce);
			throw ce;
		}
		finally
		{
			context.exit(this);
		}
    }

	/**
	 * Checks if the attribute value matches this case condition.
	 *
	 * @param attrVal attribute value to match against
	 * @param context request context for dynamic pattern evaluation
	 * @return true if the value matches this case
	 * @throws ConnectorException on evaluation errors
	 */
	public boolean matches(String attrVal, RequestContext context) throws ConnectorException {
        switch (matchMode)
        {
			case 0:
				// Exact matching is case-sensitive. A null attrVal throws here.
				if (attrVal.equals(valueAttr.evaluate(context)))
					return true;
				break;
			case 1:
				return StringUtils3.matches(valueAttr.evaluate(context), attrVal);
			case 2:
				// This also covers the case where precompiling was skipped. A dynamic pattern is
				// recompiled on every call, and the result replaces the cached field.
				if (this.valueAttr.isFormatted() || this.pattern == null)
				{
					pattern = Pattern.compile(valueAttr.evaluate(context));
				}

				Matcher matcher = pattern.matcher(attrVal);

				// find() matches anywhere in the value. Use ^ and $ in the pattern to match the
				// whole value.
				return matcher.find();
        }

        return false;
	}

	@Override
	public String getName()
	{
		return name;
	}

    /**
     * Used by generated code. When value is null, valueAttr stays null, and compilePattern or
     * matches would throw for the regex and other modes.
     */
    public CaseMatcher(String name, int matchMode, String value) throws ConfigurationException {
        this.name = name;
        this.matchMode = matchMode;
        if (value != null) {
            this.valueAttr = new FormatterParser(value, null);
        }
        compilePattern();
    }

	/**
	 * Entry point for compilations.
	 *
	 * @param builder the code builder
	 * @throws ConnectorException if compilation fails or builder is unsupported
	 */
	@Override
	public void compile(SourceBuilder builder) throws ConnectorException {
		if (builder instanceof CodeBuilder)
		{
			// A case element cannot be compiled on its own; it is compiled only through
			// compileBlock.
			rejectCompile((CodeBuilder) builder);
		}
		else
		{
			builder.unsupported(getName());
		}
	}

	/**
	 * RSB case can only be compiled via RSB select but not code builder directly
	 */
	private void rejectCompile(CodeBuilder builder) throws ConnectorException {
		throw new ConnectorException(OperatorDef.withPrefix(getName(), "compile"),
				"RSBCaseKeyWord only should be compiled via RSBSelectKeyWord.");
	}

	public void compileBlock(SourceBuilder builder, String matchValueVar, String stopFlagVar) throws ConnectorException {
		if (builder instanceof CodeBuilder) {
			emitCaseBlock((CodeBuilder) builder, matchValueVar, stopFlagVar);
		} else {
			builder.unsupported(getName());
		}
	}

	/**
	 * Emits Java code for the case branch including nested children.
	 */
	void emitCaseBlock(CodeBuilder builder, String matchValueVar, String stopFlagVar)
            throws ConnectorException
    {
		builder.comment(getName()).newLine();
		builder.append("if (");

		// The generated code creates a matcher through the three-argument constructor, passing the
		// name, mode and value.
		builder.appendNew("RSBCaseKeyWord", getName(), Integer.valueOf(matchMode), valueAttr)
				.append(".matches({0}, {1})) ", matchValueVar, builder.getContextVariable()).append("{").newLine().indent();

		CompilableNode node;
		for (Enumeration e1 = this.element.getChildren().elements(); e1.hasMoreElements(); ) {
			node = (CompilableNode) ((XmlNode) e1.nextElement()).element;
			if (node != null) {
				node.compile(builder);
			}
		}

		// Once a case matches, the generated code sets the stop flag so later cases are skipped.
		if (stopFlagVar != null) {
			builder.append("{0} = true", new String[]{stopFlagVar}).endStatement();
		}

		builder.outdent().append("}").newLine();
	}
}
