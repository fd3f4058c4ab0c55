package JalraTor;

class DefaultFunction extends DynamicBindingFunction {
  public DefaultFunction() {
    // Binds with the DEFAULT_KIND kind.
    super(DEFAULT_KIND);
  }
}
