package JalraTor;

/**
 * A pair whose edition is set to 4 on creation and again on every reset.
 */
public class ResettingPair extends ValuePair {

    /**
     * Edition 4 is applied after the base constructor runs.
     */
    public ResettingPair(Object tru, Object fals) {
        super(tru, fals);
        this.setEdition(4);
    }

    @Override
    public void reset() {
        // Reapplied so the edition is still 4 after the base reset.
        super.reset();
        this.setEdition(4);
    }
}
