package JalraTor;

/**
 * Starts in state 1 and returns to state 1 after every reset. Edition 1 marks it as a ValuePair
 * within PairBase.
 */
public class ValuePair extends PairBase {
    public ValuePair(Object v, Object vt) {
        super(v, vt);
        setState(1);
        setEdition(1);
    }

    @Override
    public void resetState() {
        super.resetState();
        setState(1);
    }
}
