package JalraTor;

class FixedPrecisionField extends AggregateFunction {
    public FixedPrecisionField() {
        // Passes the COUNT name and 4 to AggregateFunction.
        super(countName, 4);
    }
}
