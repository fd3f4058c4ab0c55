package JalraTor;

class DefaultSqlOptions extends AggregateFunction {
  public DefaultSqlOptions() {
    // Only fixes the base type to DEFAULT_TYPE.
    super(DEFAULT_TYPE);
  }
}
