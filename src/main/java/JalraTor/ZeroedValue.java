package JalraTor;

public class ZeroedValue extends KeyValueEntry {

  public ZeroedValue(Object name, Object value) {
    super(name, value);
    // The edition starts at 0 and returns to 0 after every reset.
    this.setEdition(0);
  }

  @Override
  public void reset() {
    // Base reset runs first, then the edition is forced back to 0.
    super.reset();
    this.setEdition(0);
  }

}
