package JalraTor;

import java.util.Enumeration;

/**
 * Condition element that passes when the attribute, or the item when no attr is given, is
 * there, empty or not; it takes attr or item, and optionally action, and runs an attached else
 * when the test fails.
 */
class NotNullElement extends AbstractOperator {
    static final OperatorDef KEYWORDS = new OperatorDef("notnull", "rsb:notnull", "api:notnull", "arc:notnull");

    private String name = null;

    public NotNullElement(XmlNode node) throws ConfigurationException {
        super();
        this.node = node;
        this.name = KEYWORDS.buildKey(node);
        this.elseChild = null;
        Enumeration e = this.node.attributes.elements();
        while (e.hasMoreElements()) {
            XmlAttribute attribute = (XmlAttribute) e.nextElement();
            String attName = attribute.getName();
            if (attName.equalsIgnoreCase("attr")) {
                this.attrTest = new FormatterParser(attribute.getValue(), this.node);
            } else if (attName.equalsIgnoreCase("item")) {
                this.itemExpr = new FormatterParser(attribute.getValue(), this.node);
            } else if (attName.equalsIgnoreCase("action")) {
                this.action = attribute.getValue();
            } else {
                throw new ConfigurationException(getName(), "Unknown attribute " + attName + ".", this.node);
            }
        }
        this.operator = "notnull";
        if (this.attrTest == null && this.itemExpr == null) {
            throw new ConfigurationException(getName(), "Attribute 'attr' or 'item' must be specified for " + getName() + ".", this.node);
        }
    }

    @Override
    public String getName() {
        return this.name;
    }
}
