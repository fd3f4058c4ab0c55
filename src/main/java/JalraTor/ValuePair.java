package JalraTor;

/**
 * Starts in state 1 and returns to state 1 after every reset.
 */
public class ValuePair extends PairBase {
    public ValuePair(Object v, Object vt) {
        super(v, vt);
        setState(1);
    }

    @Override
    public void resetState() {
        super.resetState();
        setState(1);
    }
}
