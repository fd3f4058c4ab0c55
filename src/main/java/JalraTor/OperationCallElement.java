package JalraTor;

import java.util.Vector;

/**
 * The push keyword, and a call that names an operation. Push hands the rows of the operation op,
 * run on the item given by item (or the current item), to the output; with no op it hands that
 * item itself. In the call form the children run once for each row of the operation instead.
 */
public class OperationCallElement extends CallElement {
    static final OperatorDef KEYWORDS = new OperatorDef("push", "rsb:push", "api:push", "arc:push");

    private FormatterParser operation;
    private boolean callForm;

    public OperationCallElement(XmlNode node) throws ConfigurationException {
        super(node);
        this.name = KEYWORDS.buildKey(node);
    }

    @Override
    protected boolean readAttribute(String attName, String value) throws ConfigurationException {
        if (attName.toLowerCase().startsWith("op")) {
            this.operation = new FormatterParser(value, this.node);
            return true;
        }
        return super.readAttribute(attName, value);
    }

    /**
     * Marks the element as written as a call: its children run for each row of the operation.
     */
    public void setCallForm(boolean callForm) {
        this.callForm = callForm;
        this.name = callForm ? CallElement.KEYWORDS.buildKey(this.node) : KEYWORDS.buildKey(this.node);
    }

    @Override
    protected Vector<RowKey> fetchRows(RequestContext settings) throws ConnectorException {
        final Vector<RowKey> rows = new Vector<RowKey>();
        settings.invoke(this.operation.evaluate(settings), getItem(settings), new ElementVisitor() {
            public void visit(ResultRow row) throws ConnectorException {
                RowKey copy = new RowKey();
                StringUtils3.copyRow(row, new ItemAdapter(copy, true), true);
                rows.add(copy);
            }
        }, null, null);
        return rows;
    }

    @Override
    public void execute(RequestContext settings) throws ConnectorException {
        settings.setLocation(this.node.location);
        settings.enter(this);
        try {
            if (this.callForm) {
                runRounds(settings, fetchRows(settings));
            } else if (this.operation != null) {
                settings.invoke(this.operation.evaluate(settings), getItem(settings), null, null, null);
            } else {
                settings.pushItem(getItem(settings));
            }
        } catch (ConnectorException ex) {
            settings.onError(this, ex);
            throw ex;
        } finally {
            settings.exit(this);
        }
    }
}
