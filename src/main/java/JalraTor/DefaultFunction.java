package JalraTor;

class DefaultFunction extends AvgAggregateFunction {
  public DefaultFunction() {
    // Binds with the default name.
    super();
  }
}
