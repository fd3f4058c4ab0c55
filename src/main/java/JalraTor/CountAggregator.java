package JalraTor;

/**
 * Window aggregate that counts rows as an integer (column type 4).
 */
public class CountAggregator extends Aggregator {
    private boolean raw;

    public CountAggregator(AggregateFormulaColumn formulaColumn, ExecutionContext executionContext) {
        super(formulaColumn, null, executionContext);
    }

    protected Object getCountValue(ResettableCounter item) {
        return ((int) item.getCount());
    }

    @Override
    protected ResettableCounter getAccumulator(ValueList inputs, int i, boolean isEmptyInput) {
        // raw is set by the last accumulator fetched; it makes computeValue return the counter
        // unchanged.
        raw = isEmptyInput;
        // A missing accumulator gives a zero counter instead of an index error.
        return (inputs.size() <= i) ? new ValueWrapper(0) : (ResettableCounter) inputs.getItem(i);
    }

    @Override
    protected Value computeValue(ResettableCounter counter, Value value) throws Exception {
        if (raw)
            return counter;

        counter.increment();
        // Stores the count narrowed to int, so values above the int range wrap.
        counter.setValue(getCountValue(counter));
        return counter;
    }

    @Override
    public boolean isAggregate() {
        return true;
    }

    @Override
    public int getColumnType() {
        return java.sql.Types.INTEGER;
    }

}
