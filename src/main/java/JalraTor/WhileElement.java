package JalraTor;

import java.util.Enumeration;

/**
 * The while keyword: runs its children again and again while its condition, given as for an if
 * (attr, value, operator and item, or exp), holds. A break inside ends the loop and a continue
 * goes on with the next round.
 */
public class WhileElement extends AbstractOperator {
    static final OperatorDef KEYWORDS = new OperatorDef("while", "rsb:while", "api:while", "arc:while");

    private String name;

    public WhileElement(XmlNode node) throws ConfigurationException {
        super(node);
        this.name = KEYWORDS.buildKey(node);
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
            while (evaluateCondition(rc)) {
                try {
                    for (Enumeration e = this.node.getChildren().elements(); e.hasMoreElements();) {
                        CompilableNode child = (CompilableNode) ((XmlNode) e.nextElement()).element;
                        if (child != null) {
                            child.execute(rc);
                        }
                    }
                } catch (ContinueException ex) {
                    continue;
                }
            }
        } catch (BreakException ex) {
            return;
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
