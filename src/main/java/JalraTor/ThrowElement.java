package JalraTor;

import java.util.Enumeration;

/**
 * The throw keyword: fails the script with the error of the given code, description and details,
 * each evaluated where the keyword runs.
 */
public class ThrowElement implements CompilableNode {
    static final OperatorDef KEYWORDS = new OperatorDef("throw", "rsb:throw", "api:throw", "arc:throw");

    private String name;
    private XmlNode node;
    private FormatterParser code;
    private FormatterParser description;
    private FormatterParser details;

    public ThrowElement(XmlNode node) throws ConfigurationException {
        this.node = node;
        this.name = KEYWORDS.buildKey(node);
        Enumeration e = node.attributes.elements();
        while (e.hasMoreElements()) {
            XmlAttribute attribute = (XmlAttribute) e.nextElement();
            String attName = attribute.getName().toLowerCase();
            if (attName.equals("code")) {
                this.code = new FormatterParser(attribute.getValue(), node);
            } else if (attName.startsWith("desc")) {
                this.description = new FormatterParser(attribute.getValue(), node);
            } else if (attName.equals("details")) {
                this.details = new FormatterParser(attribute.getValue(), node);
            } else {
                throw new ConfigurationException(getName(), "Unknown attribute " + attribute.getName() + ".", node);
            }
        }
        if (this.code == null) {
            throw new ConfigurationException(getName(), "Attribute 'code' must be specified for " + getName() + ".", node);
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void execute(RequestContext settings) throws ConnectorException {
        settings.setLocation(this.node.location);
        settings.enter(this);
        try {
            String text = this.description == null ? "" : this.description.evaluate(settings);
            ConnectorException error = this.details == null
                    ? new ConnectorException(this.code.evaluate(settings), text)
                    : new ConnectorException(this.code.evaluate(settings), text, this.details.evaluate(settings));
            settings.onError(this, error);
            throw error;
        } finally {
            settings.exit(this);
        }
    }

    @Override
    public void compile(SourceBuilder builder) throws ConnectorException {
        builder.unsupported(getName());
    }
}
