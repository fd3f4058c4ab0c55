/*
 * Aggregate function set up with the base class's max name.
 */
package JalraTor;

class ExecModelMaxFunction extends AggregateFunction {
    public ExecModelMaxFunction() {
        super(AggregateFunction.maxName);
    }
}
