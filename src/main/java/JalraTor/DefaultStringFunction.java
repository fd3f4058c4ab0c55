package JalraTor;

/**
 * LAG, which takes one to three arguments.
 */
class DefaultStringFunction extends AggregateFunction {
    public DefaultStringFunction() {
        super(lagName, 1, 3);
    }
}
