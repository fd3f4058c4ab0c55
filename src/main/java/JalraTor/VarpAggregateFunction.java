package JalraTor;

/**
 * VARP, typed as AVG is: DECIMAL stays DECIMAL, every other input gives DOUBLE.
 */
class VarpAggregateFunction extends AvgAggregateFunction {
    public VarpAggregateFunction() {
        super(varpName);
    }
}
