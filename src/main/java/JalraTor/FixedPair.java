package JalraTor;

/**
 * A pair whose kind is always 4.
 */
public class FixedPair extends ValuePair {
    /**
     * The kind is set after the superclass constructor, so any kind it assigns is replaced with 4.
     */
    public FixedPair(Object id, Object value) {
        super(id, value);
        setKind(4);
    }
}
