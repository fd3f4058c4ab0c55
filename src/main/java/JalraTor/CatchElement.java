package JalraTor;

import java.util.Enumeration;

/**
 * The catch keyword of a try: it handles the errors whose code matches its code pattern ("*", the
 * default, matches every code). Its children run with the error's code, message and details set
 * on the current item as rsb:code, rsb:message and rsb:details.
 */
public class CatchElement implements CompilableNode {
    static final OperatorDef KEYWORDS = new OperatorDef("catch", "rsb:catch", "api:catch", "arc:catch");

    private String name;
    private XmlNode node;
    private String code = "*";
    private ConnectorException exception;
    private boolean handled;

    public CatchElement(XmlNode node) throws ConfigurationException {
        this.node = node;
        this.name = KEYWORDS.buildKey(node);
        ParserFactory.createParser(node.getParent());
        if (!(node.getParent().element instanceof TryStatement)) {
            throw new ConfigurationException(getName(), getName() + " can only be within " + OperatorDef.withPrefix(getName(), "try") + ".", node);
        }
        Enumeration e = node.attributes.elements();
        while (e.hasMoreElements()) {
            XmlAttribute attribute = (XmlAttribute) e.nextElement();
            if (attribute.getName().equalsIgnoreCase("code")) {
                this.code = attribute.getValue();
            } else {
                throw new ConfigurationException(getName(), "Unknown attribute " + attribute.getName() + ".", node);
            }
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setException(ConnectorException exception) {
        this.exception = exception;
        this.handled = false;
    }

    /**
     * Whether the last error given to this catch was handled by it.
     */
    public boolean isHandled() {
        return this.handled;
    }

    @Override
    public void execute(RequestContext settings) throws ConnectorException {
        String errorCode = this.exception == null || this.exception.getCode() == null ? "" : this.exception.getCode();
        if (this.exception == null || !StringUtils3.matches(this.code, errorCode, true)) {
            return;
        }
        this.handled = true;
        settings.setLine(this.node.line);
        settings.enter(this);
        try {
            RowKey item = settings.getCurrentItem();
            item.setAttribute("rsb:code", errorCode);
            item.setAttribute("rsb:message", this.exception.getMessage());
            item.setAttribute("rsb:details", this.exception.getDetails());
            Enumeration children = this.node.getChildren().elements();
            while (children.hasMoreElements()) {
                CompilableNode child = (CompilableNode) ((XmlNode) children.nextElement()).element;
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

    /**
     * Written inside the catch block of the try: it sets the try's caughtEx when the code matches.
     */
    @Override
    public void compile(SourceBuilder builder) throws ConnectorException {
        if (!(builder instanceof CodeBuilder)) {
            builder.unsupported(getName());
            return;
        }
        builder.comment(getName()).newLine();
        builder.append("if (!" + builder.getVariable("caughtEx") + " && StringUtils3.matches(").appendQuoted(this.code)
                .append(", " + builder.getVariable("exr") + ".getCode(), true)) {").newLine().indent();
        builder.append(builder.getVariable("caughtEx") + " = true").endStatement();
        Enumeration children = this.node.getChildren().elements();
        while (children.hasMoreElements()) {
            CompilableNode child = (CompilableNode) ((XmlNode) children.nextElement()).element;
            if (child != null) {
                child.compile(builder);
            }
        }
        builder.outdent().append("}").newLine();
    }
}
