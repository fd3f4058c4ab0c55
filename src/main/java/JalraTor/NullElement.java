package JalraTor;

/**
 * Condition element that passes when the attribute, or the item when no attr is given, is
 * missing; it takes attr or item, and optionally action, and runs an attached else when the test
 * fails.
 */
class NullElement extends AbstractOperator {
    static final OperatorDef KEYWORDS = new OperatorDef("null", "rsb:null", "api:null", "arc:null");

    private String name = null;

    public NullElement(XmlNode node) throws ConfigurationException {
        super();
        this.node = node;
        this.name = KEYWORDS.buildKey(node);
        this.elseChild = null;
        readTestAttributes("null");
        if (this.attrTest == null && this.itemExpr == null) {
            throw new ConfigurationException(getName(), "Attribute 'attr' or 'item' must be specified for " + getName() + ".", this.node);
        }
    }

    @Override
    public String getName() {
        return this.name;
    }
}
