package JalraTor;

import java.util.Enumeration;

/**
 * A "first" element: its children run in the first round of the call or enum it stands in, and
 * in no other. It takes no attributes.
 */
public class FirstElementNode implements CompilableNode {
    static final OperatorDef FIRST_TAG = new OperatorDef("first", "rsb:first", "api:first", "arc:first");

    private String name;
    private XmlNode node;

    public FirstElementNode(XmlNode node) throws ConfigurationException {
        this.node = node;
        this.name = FIRST_TAG.buildKey(node);
        ParserFactory.createParser(node.getParent());
        if (!(node.getParent().element instanceof CallElement) && !(node.getParent().element instanceof EnumElement)) {
            throw new ConfigurationException(getName(), getName() + " can only be within " + OperatorDef.withPrefix(getName(), "call") + " or " + OperatorDef.withPrefix(getName(), "enum") + ".", node);
        }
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
            for (Enumeration e = this.node.getChildren().elements(); e.hasMoreElements();) {
                CompilableNode child = (CompilableNode) ((XmlNode) e.nextElement()).element;
                if (child != null) {
                    child.execute(settings);
                }
            }
        } catch (ConnectorException ex) {
            settings.onError(this, ex);
            throw ex;
        } finally {
            settings.exit(this);
        }
    }

    @Override
    public void compile(SourceBuilder builder) throws ConnectorException {
        builder.unsupported(getName());
    }
}
