package JalraTor;

/**
 * The capture keyword: runs its children with their output held back, and sets what they wrote
 * as the attribute attr of item (or of the current item), as a set with no value does.
 */
public class CaptureElement extends SetTag {
    static final OperatorDef KEYWORDS = new OperatorDef("capture", "rsb:capture", "api:capture", "arc:capture");

    private String name;

    public CaptureElement(XmlNode node) throws ConfigurationException {
        super(node);
        this.name = KEYWORDS.buildKey(node);
        if (this.value != null) {
            throw new ConfigurationException(getName(), getName() + " takes its value from its children, not from a value attribute.", node);
        }
    }

    @Override
    public String getName() {
        return this.name;
    }
}
