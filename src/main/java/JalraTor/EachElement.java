package JalraTor;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The each keyword: runs its children once for each item of the run whose name matches the
 * pattern given as item (such as "row*"), in name order, a copy of the item standing as the
 * current item (or as the item named by out) while they run. First and last children, break and
 * continue work as in call; an else child runs when no item matches.
 */
public class EachElement extends CallElement implements ConditionalElement {
    static final OperatorDef KEYWORDS = new OperatorDef("each", "rsb:each", "api:each", "arc:each");

    private CompilableNode elseChild;

    public EachElement(XmlNode node) throws ConfigurationException {
        super(node);
        this.name = KEYWORDS.buildKey(node);
        if (this.item == null) {
            throw new ConfigurationException(getName(), "Attribute 'item' must be specified for " + getName() + ".", node);
        }
    }

    @Override
    public void addChild(XmlNode child) {
        if (child.element instanceof ElseTag) {
            this.node.removeChild(child);
            this.elseChild = (ElseTag) child.element;
        }
    }

    @Override
    protected Vector<RowKey> fetchRows(RequestContext settings) throws ConnectorException {
        String pattern = this.item.evaluate(settings);
        Vector<String> names = new Vector<String>();
        for (Enumeration e = settings.getItems().keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            if (key instanceof String && settings.getItems().get(key) instanceof RowKey
                    && StringUtils3.matches(pattern, (String) key)) {
                names.add((String) key);
            }
        }
        Collections.sort(names);
        Vector<RowKey> rows = new Vector<RowKey>();
        for (int i = 0; i < names.size(); i++) {
            RowKey row = new RowKey(names.get(i));
            row.copyFrom((RowKey) settings.getItems().get(names.get(i)), true);
            rows.add(row);
        }
        return rows;
    }

    @Override
    protected void runRounds(RequestContext settings, Vector<RowKey> rows) throws ConnectorException {
        if (rows.isEmpty() && this.elseChild != null) {
            this.elseChild.execute(settings);
        } else {
            super.runRounds(settings, rows);
        }
    }
}
