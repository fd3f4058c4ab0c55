package JalraTor;

import java.util.Enumeration;

/**
 * The validate keyword: fails the script unless the attribute (attr, on item or the current item)
 * has a value that is not empty. The error carries desc, when given, as its message.
 */
public class ValidateElement extends AbstractOperator {
    static final OperatorDef KEYWORDS = new OperatorDef("validate", "rsb:validate", "api:validate", "arc:validate");

    private String name;
    private FormatterParser description;

    public ValidateElement(XmlNode node) throws ConfigurationException {
        super();
        this.node = node;
        this.name = KEYWORDS.buildKey(node);
        Enumeration e = node.attributes.elements();
        while (e.hasMoreElements()) {
            XmlAttribute attribute = (XmlAttribute) e.nextElement();
            String attName = attribute.getName();
            if (attName.equalsIgnoreCase("attr")) {
                this.attrTest = new FormatterParser(attribute.getValue(), node);
            } else if (attName.equalsIgnoreCase("item")) {
                this.itemExpr = new FormatterParser(attribute.getValue(), node);
            } else if (attName.toLowerCase().startsWith("desc")) {
                this.description = new FormatterParser(attribute.getValue(), node);
            } else {
                throw new ConfigurationException(getName(), "Unknown attribute " + attName + ".", node);
            }
        }
        this.operator = "hasvalue";
        if (this.attrTest == null) {
            throw new ConfigurationException(getName(), "Attribute 'attr' must be specified for " + getName() + ".", node);
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void execute(RequestContext rc) throws ConnectorException {
        rc.setLocation(this.node.location);
        rc.enter(this);
        try {
            if (!evaluateCondition(rc)) {
                String message = this.description == null ? null : this.description.evaluate(rc);
                if (StringUtils3.isNullOrEmpty(message)) {
                    message = "The attribute " + this.attrTest.evaluate(rc) + " must have a value.";
                }
                throw new ConnectorException(getName(), message);
            }
        } catch (ConnectorException ex) {
            rc.onError(this, ex);
            throw ex;
        } finally {
            rc.exit(this);
        }
    }

    @Override
    public void compile(SourceBuilder builder) throws ConnectorException {
        builder.unsupported(getName());
    }
}
