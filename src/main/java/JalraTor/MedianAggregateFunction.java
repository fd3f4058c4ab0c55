package JalraTor;

/**
 * MEDIAN, typed as AVG is: DECIMAL stays DECIMAL, every other input gives DOUBLE.
 */
class MedianAggregateFunction extends AvgAggregateFunction {
    public MedianAggregateFunction() {
        super(medianName);
    }
}
