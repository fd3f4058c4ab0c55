package JalraTor;

/**
 * LAG, which takes one to three arguments.
 */
class ExecModelLagFunction extends AggregateFunction {
    public ExecModelLagFunction() {
        super(lagName, 1, 3);
    }
}
