package JalraTor;

/**
 * STDEVP, typed as AVG is: DECIMAL stays DECIMAL, every other input gives DOUBLE.
 */
class ExecModelFunction3 extends AvgAggregateFunction {
    public ExecModelFunction3() {
        super(stdevpName);
    }
}
