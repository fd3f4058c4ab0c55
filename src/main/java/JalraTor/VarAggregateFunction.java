package JalraTor;

/**
 * VAR, typed as AVG is: DECIMAL stays DECIMAL, every other input gives DOUBLE.
 */
class VarAggregateFunction extends AvgAggregateFunction {
    public VarAggregateFunction() {
        super(varName);
    }
}
