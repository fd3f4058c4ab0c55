package JalraTor;

/**
 * Built with a base type and the bounds 1 and 3.
 */
class DefaultStringFunction extends AggregateFunction {
    public DefaultStringFunction() {
        super(baseType, 1, 3);
    }
}
