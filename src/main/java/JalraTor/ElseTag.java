/*
 * Represents an else element in a script, which is valid only under an operator, match,
 * conditional or restrict element. When run or compiled it just processes its child nodes in
 * order. The constructor rejects misplaced or attributed tags at load time; execute runs the
 * children against a RequestContext, and compile emits them into a CodeBuilder.
 */
package JalraTor;

import java.util.Enumeration;

public class ElseTag implements CompilableNode {
    static final OperatorDef ELSE_NAMES = new OperatorDef("else", "rsb:else", "api:else", "arc:else");
    private String tagName = null;
    private XmlNode node;

    public ElseTag(XmlNode node) throws ConfigurationException {
        this.node = node;
        this.tagName = ELSE_NAMES.buildKey(this.node);
        // Runs before the parent check below, which reads the parent's element.
        ParserFactory.createParser(this.node.getParent());
        if (!(this.node.getParent().element instanceof AbstractOperator) && !(this.node.getParent().element instanceof MatchElement) && !(this.node.getParent().element instanceof ConditionalElement) && !(this.node.getParent().element instanceof RestrictKeyword)) {
            throw new ConfigurationException(this.getName(), this.getName() + " can not be used here.", this.node);
        } else if (node.attributes != null && node.attributes.size() != 0) {
            throw new ConfigurationException(this.getName(), this.getName() + " should not have any attributes.", this.node);
        }
    }

    @Override
    public void execute(RequestContext context) throws ConnectorException {
        context.setLine(this.node.line);
        context.enter(this);

        try {
            Enumeration children = this.node.getChildren().elements();

            while (children.hasMoreElements()) {
                CompilableNode child = (CompilableNode) ((XmlNode) children.nextElement()).element;
                // Children whose element is null are skipped.
                if (child != null) {
                    child.execute(context);
                }
            }
        } catch (ConnectorException e) {
            // Errors are reported to the context and rethrown; the finally block still calls exit,
            // so enter and exit stay paired.
            context.onError(this, e);
            throw e;
        } finally {
            context.exit(this);
        }

    }

    @Override
    public void compile(SourceBuilder builder) throws ConnectorException {
        // Only a CodeBuilder can render the children; any other builder is told this tag is
        // unsupported.
        if (builder instanceof CodeBuilder) {
            this.renderChildren((CodeBuilder) builder);
        } else {
            builder.unsupported(this.getName());
        }

    }

    @Override
    public String getName() {
        return this.tagName;
    }

    private void renderChildren(CodeBuilder builder) throws ConnectorException {
        // Emits a comment naming the tag, then each child's code in document order.
        builder.comment(this.getName()).newLine();
        Enumeration children = this.node.getChildren().elements();

        while (children.hasMoreElements()) {
            CompilableNode child = (CompilableNode) ((XmlNode) children.nextElement()).element;
            if (child != null) {
                child.compile(builder);
            }
        }

    }
}
