package JalraTor;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The enum keyword: runs its children once for each value it walks, with the value, its
 * attribute and its 0-based index set on the current item as _value, _attr and _index. It walks
 * the values of attr (on item, or on the current item), each attribute of item when attr is not
 * given, the parts of list split at separator (default ","), or the numbers of range "from..to".
 * A first child runs in the first round alone and a last child in the last round alone; break
 * ends the walk and continue goes on with the next value.
 */
public class EnumElement implements CompilableNode {
    static final OperatorDef KEYWORDS = new OperatorDef("enum", "rsb:enum", "api:enum", "arc:enum");

    private String name;
    private XmlNode node;
    private FormatterParser attr;
    private FormatterParser item;
    private FormatterParser list;
    private FormatterParser range;
    private String separator = ",";

    public EnumElement(XmlNode node) throws ConfigurationException {
        this.node = node;
        this.name = KEYWORDS.buildKey(node);
        Enumeration e = node.attributes.elements();
        while (e.hasMoreElements()) {
            XmlAttribute attribute = (XmlAttribute) e.nextElement();
            String attName = attribute.getName();
            if (attName.equalsIgnoreCase("attr")) {
                this.attr = new FormatterParser(attribute.getValue(), node);
            } else if (attName.equalsIgnoreCase("item")) {
                this.item = new FormatterParser(attribute.getValue(), node);
            } else if (attName.equalsIgnoreCase("list")) {
                this.list = new FormatterParser(attribute.getValue(), node);
            } else if (attName.equalsIgnoreCase("range")) {
                this.range = new FormatterParser(attribute.getValue(), node);
            } else if (attName.equalsIgnoreCase("separator")) {
                this.separator = attribute.getValue();
            } else {
                throw new ConfigurationException(getName(), "Unknown attribute " + attName + ".", node);
            }
        }
        if (this.attr == null && this.item == null && this.list == null && this.range == null) {
            throw new ConfigurationException(getName(), "One of 'attr', 'item', 'list' or 'range' must be specified for " + getName() + ".", node);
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
            Vector<String[]> values = collect(settings);
            RowKey current = settings.getCurrentItem();
            for (int i = 0; i < values.size(); i++) {
                current.setAttribute("_attr", values.get(i)[0]);
                current.setAttribute("_value", values.get(i)[1]);
                current.setAttribute("_index", String.valueOf(i));
                try {
                    runChildren(settings, i == 0, i == values.size() - 1);
                } catch (ContinueException ex) {
                    continue;
                }
            }
        } catch (BreakException ex) {
            return;
        } catch (ConnectorException ex) {
            settings.onError(this, ex);
            throw ex;
        } finally {
            settings.exit(this);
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

    /**
     * The attribute name and the value of each round.
     */
    private Vector<String[]> collect(RequestContext settings) throws ConnectorException {
        Vector<String[]> values = new Vector<String[]>();
        if (this.range != null) {
            String text = this.range.evaluate(settings);
            int dots = text.indexOf("..");
            if (dots == -1) {
                throw new ConfigurationException(getName(), "The range " + text + " is not of the form from..to.", this.node);
            }
            int from;
            int to;
            try {
                from = Integer.parseInt(text.substring(0, dots).trim());
                to = Integer.parseInt(text.substring(dots + 2).trim());
            } catch (NumberFormatException ex) {
                throw new ConfigurationException(getName(), "The range " + text + " is not of the form from..to.", this.node);
            }
            for (int i = from; from <= to ? i <= to : i >= to; i += from <= to ? 1 : -1) {
                values.add(new String[] { null, String.valueOf(i) });
            }
        } else if (this.list != null) {
            String[] parts = StringUtils3.split(this.list.evaluate(settings), this.separator);
            for (int i = 0; i < parts.length; i++) {
                values.add(new String[] { null, parts[i] });
            }
        } else {
            RowKey target = this.item == null ? settings.getCurrentItem() : settings.findItem(this.item.evaluate(settings));
            if (target == null) {
                return values;
            }
            if (this.attr != null) {
                String attrName = this.attr.evaluate(settings);
                int count = target.getAttributeCount(attrName);
                for (int i = 0; i < count; i++) {
                    values.add(new String[] { attrName, target.getAttributeAt(attrName, i + 1) });
                }
            } else {
                Vector names = target.getAttributeNames(null, true);
                for (int i = 0; i < names.size(); i++) {
                    String attrName = (String) names.elementAt(i);
                    values.add(new String[] { attrName, target.getAttribute(attrName) });
                }
            }
        }
        return values;
    }

    @Override
    public void compile(SourceBuilder builder) throws ConnectorException {
        builder.unsupported(getName());
    }
}
