package JalraTor;

/**
 * STDEV, typed as AVG is: DECIMAL stays DECIMAL, every other input gives DOUBLE.
 */
class StdevAggregateFunction extends AvgAggregateFunction {
    public StdevAggregateFunction() {
        super(stdevName);
    }
}
