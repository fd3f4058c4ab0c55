package JalraTor;

/**
 * Condition element that passes when the attribute has a value that is not empty; it takes attr, and optionally item and
 * action, and runs an attached else when the test fails.
 */
class CheckElement extends AbstractOperator {
    static final OperatorDef KEYWORDS = new OperatorDef("check", "rsb:check", "api:check", "arc:check");

    private String name = null;

    public CheckElement(XmlNode node) throws ConfigurationException {
        super();
        this.node = node;
        this.name = KEYWORDS.buildKey(node);
        this.elseChild = null;
        readTestAttributes("hasvalue");
        if (this.attrTest == null) {
            throw new ConfigurationException(getName(), "Attribute 'attr' must be specified for " + getName() + ".", this.node);
        }
    }

    @Override
    public String getName() {
        return this.name;
    }
}
