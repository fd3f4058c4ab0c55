package JalraTor;

import java.util.Enumeration;

/**
 * Condition element that passes when the attribute has a value that is not empty; it takes attr, and optionally item and
 * action, and runs an attached else when the test fails.
 */
class CheckElement extends AbstractOperator {
    static final OperatorDef KEYWORDS = new OperatorDef("check", "rsb:check", "api:check", "arc:check");

    private String name = null;

    public CheckElement(XmlNode node) throws ConfigurationException {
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
        this.operator = "hasvalue";
        if (this.attrTest == null) {
            throw new ConfigurationException(getName(), "Attribute 'attr' must be specified for " + getName() + ".", this.node);
        }
    }

    @Override
    public String getName() {
        return this.name;
    }
}
