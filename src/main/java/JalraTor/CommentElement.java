package JalraTor;

/**
 * The comment keyword: its content is a note in the script and never runs.
 */
public class CommentElement implements CompilableNode {
    static final OperatorDef KEYWORDS = new OperatorDef("comment", "rsb:comment", "api:comment", "arc:comment");

    private String name;
    private XmlNode node;

    public CommentElement(XmlNode node) {
        this.node = node;
        this.name = KEYWORDS.buildKey(node);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void execute(RequestContext settings) {
        settings.setLine(this.node.line);
    }

    @Override
    public void compile(SourceBuilder builder) throws ConnectorException {
        builder.comment(this.node.text == null ? "" : this.node.text.trim()).newLine();
    }
}
