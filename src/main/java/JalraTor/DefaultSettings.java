package JalraTor;

class DefaultSettings extends AggregateFunction {
    public DefaultSettings() {
        // Only passes the shared max name to AggregateFunction and adds nothing of its own.
        super(AggregateFunction.maxName);
    }
}
