package JalraTor;

/**
 * Condition element that passes when the attribute, or the item when no attr is given,
 * exists, as notnull does; it takes attr or item, and optionally action, and runs an attached
 * else when the test fails.
 */
class ExistsElement extends AbstractOperator {
    static final OperatorDef KEYWORDS = new OperatorDef("exists", "rsb:exists", "api:exists", "arc:exists");

    private String name = null;

    public ExistsElement(XmlNode node) throws ConfigurationException {
        super();
        this.node = node;
        this.name = KEYWORDS.buildKey(node);
        this.elseChild = null;
        readTestAttributes("notnull");
        if (this.attrTest == null && this.itemExpr == null) {
            throw new ConfigurationException(getName(), "Attribute 'attr' or 'item' must be specified for " + getName() + ".", this.node);
        }
    }

    @Override
    public String getName() {
        return this.name;
    }
}
