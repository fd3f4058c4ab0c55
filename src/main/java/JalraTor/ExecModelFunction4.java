package JalraTor;

/**
 * VAR, typed as AVG is: DECIMAL stays DECIMAL, every other input gives DOUBLE.
 */
class ExecModelFunction4 extends AvgAggregateFunction {
    public ExecModelFunction4() {
        super(varName);
    }
}
