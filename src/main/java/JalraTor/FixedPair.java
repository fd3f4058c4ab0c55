package JalraTor;

/**
 * A pair whose edition is always 4.
 */
public class FixedPair extends ValuePair {
    /**
     * The edition is set after the superclass constructor, so any edition it assigns is replaced with 4.
     */
    public FixedPair(Object id, Object value) {
        super(id, value);
        setEdition(4);
    }
}
