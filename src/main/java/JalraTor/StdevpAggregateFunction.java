package JalraTor;

/**
 * STDEVP, typed as AVG is: DECIMAL stays DECIMAL, every other input gives DOUBLE.
 */
class StdevpAggregateFunction extends AvgAggregateFunction {
    public StdevpAggregateFunction() {
        super(stdevpName);
    }
}
