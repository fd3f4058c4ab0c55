package JalraTor;

class DefaultFunction extends DynamicBindingFunction {
  public DefaultFunction() {
    // Binds with the default name.
    super();
  }
}
