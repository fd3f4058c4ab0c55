package JalraTor;

class ExecModelMinFunction extends AggregateFunction {
  public ExecModelMinFunction() {
    // Only passes the shared min name to AggregateFunction, as ExecModelMaxFunction does the max name.
    super(minName);
  }
}
