package JalraTor;

import cdata.sql.ColumnInfo;

/**
 * VARP: the variance of the non-null values of its argument over the whole population. The
 * accumulator keeps the count, the sum and the sum of squares, and holds the variance divided
 * by computeDivisor, or null while that divisor is not positive.
 */
public class VarpAggregator extends Aggregator {

    public VarpAggregator(AggregateFormulaColumn column, ColumnInfo columnInfo, ExecutionContext context) {
        super(column, columnInfo, context);
    }

    /**
     * The divisor of the sum of squared deviations: the number of values.
     */
    protected long computeDivisor(ResettableCounter counter) {
        return counter.getCount();
    }

    /**
     * The result for the variance; the standard deviations take its square root.
     */
    protected double finish(double variance) {
        return variance;
    }

    @Override
    protected ResettableCounter getAccumulator(ValueList row, int index, boolean isEmptyInput) {
        return row.size() <= index ? new Moments() : (ResettableCounter) row.getItem(index);
    }

    @Override
    protected Value computeValue(ResettableCounter counter, Value value) throws Exception {
        Moments moments = (Moments) counter;
        double x = ((Number) value.getValue()).doubleValue();
        moments.increment();
        moments.sum += x;
        moments.sumOfSquares += x * x;
        long divisor = computeDivisor(moments);
        if (divisor <= 0) {
            moments.setValue(null);
        } else {
            double deviations = moments.sumOfSquares - moments.sum * moments.sum / moments.getCount();
            moments.setValue(finish(Math.max(deviations, 0d) / divisor));
        }
        return moments;
    }

    @Override
    public boolean isAggregate() {
        return true;
    }

    @Override
    public int getColumnType() {
        return java.sql.Types.DOUBLE;
    }

    static class Moments extends ResettableCounter {
        private double sum;
        private double sumOfSquares;

        Moments() {
            super(null);
        }

        @Override
        protected void onReset() {
            sum = 0d;
            sumOfSquares = 0d;
            setValue(null);
        }

        @Override
        protected ResettableCounter newInstance() {
            Moments copy = new Moments();
            copy.sum = sum;
            copy.sumOfSquares = sumOfSquares;
            copy.setValue(getValue());
            return copy;
        }
    }
}
