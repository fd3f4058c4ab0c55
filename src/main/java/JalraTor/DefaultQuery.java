package JalraTor;

/**
 * Binding function fixed to the default name.
 */
class DefaultQuery extends DynamicBindingFunction {
    public DefaultQuery() {
        super();
    }
}
