package JalraTor;

/**
 * MEDIAN, typed as AVG is: DECIMAL stays DECIMAL, every other input gives DOUBLE.
 */
class ExecModelFunction6 extends AvgAggregateFunction {
    public ExecModelFunction6() {
        super(medianName);
    }
}
