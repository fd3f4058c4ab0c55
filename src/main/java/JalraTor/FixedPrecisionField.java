package JalraTor;

class FixedPrecisionField extends AggregateFunction {
    public FixedPrecisionField() {
        // Passes DEFAULT_TYPE and 4 to AggregateFunction.
        super(DEFAULT_TYPE, 4);
    }
}
