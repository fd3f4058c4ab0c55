package JalraTor;

/**
 * The break keyword: it ends the enclosing loop by a BreakException that the loop handles.
 */
public class BreakElement implements CompilableNode {
    static final OperatorDef KEYWORDS = new OperatorDef("break", "rsb:break", "api:break", "arc:break");

    private String name;
    private XmlNode node;

    public BreakElement(XmlNode node) throws ConfigurationException {
        this.node = node;
        this.name = KEYWORDS.buildKey(node);
        if (node.attributes != null && node.attributes.size() != 0) {
            throw new ConfigurationException(getName(), getName() + " should not have any attributes.", node);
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
            throw new BreakException(this.node);
        } finally {
            settings.exit(this);
        }
    }

    @Override
    public void compile(SourceBuilder builder) throws ConnectorException {
        if (builder instanceof CodeBuilder) {
            builder.appendValue(this.node).newLine();
            builder.append("throw new RSBBreakException(null)").endStatement();
        } else {
            builder.unsupported(getName());
        }
    }
}
