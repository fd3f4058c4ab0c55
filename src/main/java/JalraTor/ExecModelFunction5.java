package JalraTor;

/**
 * VARP, typed as AVG is: DECIMAL stays DECIMAL, every other input gives DOUBLE.
 */
class ExecModelFunction5 extends AvgAggregateFunction {
    public ExecModelFunction5() {
        super(varpName);
    }
}
