package JalraTor;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The call keyword: runs its children once for each row of what it calls, each row standing as
 * the current item (or as the item named by out) while they run. A first child runs in the first
 * round alone and a last child in the last round alone; break ends the rounds and continue goes
 * on with the next row. A call with no operation has one row: the item named by item, or the
 * current item.
 */
public class CallElement implements CompilableNode {
    static final OperatorDef KEYWORDS = new OperatorDef("call", "rsb:call", "api:call", "arc:call");

    protected String name;
    protected XmlNode node;
    protected FormatterParser item;
    protected FormatterParser out;

    public CallElement(XmlNode node) throws ConfigurationException {
        this.node = node;
        this.name = KEYWORDS.buildKey(node);
        Enumeration e = node.attributes.elements();
        while (e.hasMoreElements()) {
            XmlAttribute attribute = (XmlAttribute) e.nextElement();
            if (!readAttribute(attribute.getName(), attribute.getValue())) {
                throw new ConfigurationException(getName(), "Unknown attribute " + attribute.getName() + ".", node);
            }
        }
    }

    /**
     * Takes one attribute of the element; false for a name it does not know.
     */
    protected boolean readAttribute(String attName, String value) throws ConfigurationException {
        if (attName.equalsIgnoreCase("item")) {
            this.item = new FormatterParser(value, this.node);
        } else if (attName.equalsIgnoreCase("out") || attName.equalsIgnoreCase("output")) {
            this.out = new FormatterParser(value, this.node);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * The item given by item, or the current item.
     */
    protected RowKey getItem(RequestContext settings) throws ConnectorException {
        if (this.item == null) {
            return settings.getCurrentItem();
        }
        String itemName = this.item.evaluate(settings);
        RowKey found = settings.findItem(itemName);
        if (found == null) {
            throw new ConfigurationException(getName(), "The item " + itemName + " does not exist.", this.node);
        }
        return found;
    }

    /**
     * The rows the children run for.
     */
    protected Vector<RowKey> fetchRows(RequestContext settings) throws ConnectorException {
        Vector<RowKey> rows = new Vector<RowKey>();
        RowKey row = new RowKey();
        row.copyFrom(getItem(settings), true);
        rows.add(row);
        return rows;
    }

    @Override
    public void execute(RequestContext settings) throws ConnectorException {
        settings.setLocation(this.node.location);
        settings.enter(this);
        try {
            runRounds(settings, fetchRows(settings));
        } catch (ConnectorException ex) {
            settings.onError(this, ex);
            throw ex;
        } finally {
            settings.exit(this);
        }
    }

    protected void runRounds(RequestContext settings, Vector<RowKey> rows) throws ConnectorException {
        RowKey target = this.out == null ? settings.getCurrentItem() : settings.getOrCreateItem(this.out.evaluate(settings));
        RowKey saved = new RowKey();
        saved.copyFrom(target, true);
        try {
            for (int i = 0; i < rows.size(); i++) {
                target.removeAttribute("*");
                target.copyFrom(rows.get(i), true);
                try {
                    runChildren(settings, i == 0, i == rows.size() - 1);
                } catch (ContinueException ex) {
                    continue;
                }
            }
        } catch (BreakException ex) {
            return;
        } finally {
            target.removeAttribute("*");
            target.copyFrom(saved, true);
        }
    }

    private void runChildren(RequestContext settings, boolean first, boolean last) throws ConnectorException {
        for (Enumeration e = this.node.getChildren().elements(); e.hasMoreElements();) {
            CompilableNode child = (CompilableNode) ((XmlNode) e.nextElement()).element;
            if (child == null || (child instanceof FirstElementNode && !first) || (child instanceof LastTag && !last)) {
                continue;
            }
            child.execute(settings);
        }
    }

    @Override
    public void compile(SourceBuilder builder) throws ConnectorException {
        builder.unsupported(getName());
    }
}
