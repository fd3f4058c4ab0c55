package JalraTor;

class CountAggregate extends AggregateFunction {
    public CountAggregate() {
        // Passes the COUNT name and 4 to AggregateFunction.
        super(countName, 4);
    }
}
