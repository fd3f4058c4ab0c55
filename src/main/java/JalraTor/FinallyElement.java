/*
 * A script node for a finally element. The constructor checks that the XML parent is one of the
 * allowed container kinds. execute runs each child node in document order between the context's
 * enter and exit calls, and compile renders the same children into a CodeBuilder. In both paths,
 * children whose element field is null are skipped.
 */
package JalraTor;

import java.util.Enumeration;

public class FinallyElement implements CompilableNode {

    /**
     * The four strings are the tag forms this operator is defined with, and buildKey on this
     * definition supplies the name that getName returns.
     */
    static final OperatorDef ELEMENT_TYPE = new OperatorDef(
            "finally",
            "rsb:finally",
            "api:finally",
            "arc:finally");

    private String elementName;

    private XmlNode element;

    public FinallyElement(XmlNode e) throws ConfigurationException {
        this.elementName = null;
        this.element = e;
        this.elementName = ELEMENT_TYPE.buildKey(element);
        ParserFactory.createParser(this.element.getParent());
        // The element's parent must be one of the allowed kinds, or construction fails.
        if (!(ItemKinds.ITEMS.contains(this.element.getParent().getName()) ||
                TryStatement.NAMES.matches(this.element.getParent().getName()) ||
                GroupKinds.GROUPS.contains(this.element.getParent().getName()) ||
                ElementKind.KINDS.contains(this.element.getParent().getName()))) {
            throw new ConfigurationException(this.getName(), this.getName() + " is not allowed as a child of " + this.element.getParent().getName() + ".", this.element);
        }
    }

    @Override
    public void execute(RequestContext context) throws ConnectorException {
        // The location is set before enter, so the context holds this element's position while the
        // children run.
        context.setLocation(this.element.location);
        context.enter(this);
        try {
            Enumeration i = this.element.getChildren().elements();
            while (i.hasMoreElements()) {
                CompilableNode node = (CompilableNode) ((XmlNode) i.nextElement()).element;
                if (node != null) {
                    node.execute(context);
                }
            }
        } catch (ConnectorException exc) {
            // An error is handed to the context's onError hook and then rethrown unchanged. The
            // finally block calls exit on both success and failure, so every enter is matched by
            // an exit.
            context.onError(this, exc);
            throw exc;
        } finally {
            context.exit(this);
        }
    }

    @Override
    public String getName() {
        return this.elementName;
    }

    @Override
    public void compile(SourceBuilder out) throws ConnectorException {
        if (out instanceof CodeBuilder) {
            renderXml((CodeBuilder) out);
        } else {
            // Any builder other than CodeBuilder cannot render this element and is told so through
            // unsupported, naming the element.
            out.unsupported(getName());
        }
    }

    private void renderXml(CodeBuilder out) throws ConnectorException {
        // A comment naming the element is written before the children's own output.
        out.comment(this.getName()).newLine();
        Enumeration i = this.element.getChildren().elements();
        while (i.hasMoreElements()) {
            CompilableNode node = (CompilableNode) ((XmlNode) i.nextElement()).element;
            if (node != null) {
                node.compile(out);
            }
        }
    }
}
