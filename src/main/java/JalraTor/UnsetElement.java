package JalraTor;

import java.util.Enumeration;

/**
 * The unset keyword: removes an attribute (attr, which may name its item as "item.attr") from the
 * given item or the current one, or, with item alone, drops the whole item.
 */
public class UnsetElement implements CompilableNode {
    static final OperatorDef KEYWORDS = new OperatorDef("unset", "rsb:unset", "api:unset", "arc:unset");

    private String name;
    private XmlNode node;
    private FormatterParser item;
    private FormatterParser attr;

    public UnsetElement(XmlNode node) throws ConfigurationException {
        this.node = node;
        this.name = KEYWORDS.buildKey(node);
        Enumeration e = node.attributes.elements();
        while (e.hasMoreElements()) {
            XmlAttribute attribute = (XmlAttribute) e.nextElement();
            if (attribute.getName().equalsIgnoreCase("item")) {
                this.item = new FormatterParser(attribute.getValue(), node);
            } else if (attribute.getName().equalsIgnoreCase("attr")) {
                this.attr = new FormatterParser(attribute.getValue(), node);
            } else {
                throw new ConfigurationException(getName(), "Unknown attribute " + attribute.getName() + ".", node);
            }
        }
        if (this.item == null && this.attr == null) {
            throw new ConfigurationException(getName(), "The 'attr' or the 'item' parameter must be specified.", node);
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void execute(RequestContext settings) throws ConnectorException {
        settings.setLine(this.node.line);
        settings.enter(this);
        try {
            String itemName = this.item == null ? null : this.item.evaluate(settings);
            if (this.attr == null) {
                settings.getItems().remove(itemName);
                return;
            }
            String attrName = this.attr.evaluate(settings);
            int dot = attrName.indexOf('.');
            RowKey target;
            if (dot != -1 && itemName == null) {
                target = settings.findItem(attrName.substring(0, dot));
                attrName = attrName.substring(dot + 1);
            } else {
                target = itemName == null ? settings.getCurrentItem() : settings.findItem(itemName);
            }
            if (target != null) {
                target.removeAttribute(attrName);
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
