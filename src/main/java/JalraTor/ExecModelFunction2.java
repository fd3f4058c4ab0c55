package JalraTor;

/**
 * STDEV, typed as AVG is: DECIMAL stays DECIMAL, every other input gives DOUBLE.
 */
class ExecModelFunction2 extends AvgAggregateFunction {
    public ExecModelFunction2() {
        super(stdevName);
    }
}
