package JalraTor;

/**
 * A pair whose mode is set to 4 on creation and again on every reset.
 */
public class ResettingPair extends ValuePair {

    /**
     * Mode 4 is applied after the base constructor runs.
     */
    public ResettingPair(Object tru, Object fals) {
        super(tru, fals);
        this.setMode(4);
    }

    @Override
    public void reset() {
        // Reapplied so the mode is still 4 after the base reset.
        super.reset();
        this.setMode(4);
    }
}
