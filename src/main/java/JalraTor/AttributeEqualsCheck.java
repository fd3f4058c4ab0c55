/*
 * Builds an equality condition from a configuration element by reading each of its attributes into
 * the inherited operator fields: attr, item and value become FormatterParser expressions, and
 * action is kept as raw text. An optional case attribute chooses between the operator strings
 * "equals" and "equalsignorecase". The constructor throws ConfigurationException on any unknown
 * attribute, or when attr or value is absent, so a built instance always has both set.
 */
package JalraTor;

import java.util.Enumeration;

/**
 * Condition element that checks whether an attribute equals a given value,
 * optionally ignoring case.
 */
class AttributeEqualsCheck extends AbstractOperator
{
    /**
     * Any of these element names, with or without the listed prefixes, is accepted for this check.
     */
    static final OperatorDef EQUALS_NAMES = new OperatorDef("equals", "rsb:equals", "api:equals", "arc:equals", "equal");

    private String name = null;

	public AttributeEqualsCheck(XmlNode element) throws ConfigurationException
    {
		this.node = element;
        name = EQUALS_NAMES.buildKey(this.node);
		this.elseChild = null;

    	int size = 0;
    	XmlAttribute xAttr;
        String caseIgnore = null;
		// Attribute names are matched without regard to case, so ATTR and attr are the same key.
		for(Enumeration e =this.node.attributes.elements();e.hasMoreElements();)
		{
			xAttr = (XmlAttribute)e.nextElement();
			String xAttrName = xAttr.getName();
			String xAttrVal = xAttr.getValue();

            if (xAttrName.equalsIgnoreCase("attr"))
			{
				this.attrTest = new FormatterParser(xAttrVal, this.node);
			}
			else if (xAttrName.equalsIgnoreCase("action"))
			{
				this.action = xAttrVal;
			}
			else if (xAttrName.equalsIgnoreCase("item"))
			{
				this.itemExpr = new FormatterParser(xAttrVal, this.node);
			}
            else if (xAttrName.equalsIgnoreCase("value"))
            {
                this.valueExpr = new FormatterParser(xAttrVal, this.node);
            }
			else if (xAttrName.equalsIgnoreCase("case"))
			{
				// "ignore" or its alias "insensitive" makes the comparison case-insensitive
				caseIgnore = xAttrVal;
			}
			else
			{
				throw new ConfigurationException(getName(), "Unknown attribute " + xAttrName + ".", this.node);
			}

			size++;
		}

		// The value of case is itself compared without regard to case, so case="IGNORE" also
		// switches modes; any other value keeps plain "equals".
		this.operator = "equals";

		if (caseIgnore != null && (caseIgnore.equalsIgnoreCase("ignore") || caseIgnore.equalsIgnoreCase("insensitive")))
		{
			this.operator = "equalsignorecase";
		}

    	// item and action are optional, while attr and value are both required.
    	if (this.attrTest == null || this.valueExpr == null)
    	{
    		throw new ConfigurationException(getName(), "Attribute 'attr' and 'value' must be specified for " + getName() + ".", this.node);
    	}
    }


	@Override
	public String getName()
	{
		return name;
	}
}
