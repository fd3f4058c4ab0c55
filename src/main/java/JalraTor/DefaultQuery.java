package JalraTor;

/**
 * Binding function fixed to DEFAULT_MODE.
 */
class DefaultQuery extends DynamicBindingFunction {
    public DefaultQuery() {
        super(DEFAULT_MODE);
    }
}
