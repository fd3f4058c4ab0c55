package JalraTor;

/**
 * Binding function fixed to the default name.
 */
class DefaultQuery extends AvgAggregateFunction {
    public DefaultQuery() {
        super();
    }
}
