package JalraTor;

class DefaultSqlOptions extends AggregateFunction {
  public DefaultSqlOptions() {
    // Only passes the shared min name to AggregateFunction, as ExecModelMaxFunction does the max name.
    super(minName);
  }
}
