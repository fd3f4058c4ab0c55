package JalraTor;

import cdata.jdbc.jdbcodbc.Pointer;

public class NativeParameter extends NativeBinding {

  protected boolean open;

  protected boolean valid;

  protected String name;

  public NativeParameter(short sqlType, short cType, Pointer valuePointer, Pointer indicatorPointer) {
    super(sqlType, cType, valuePointer, indicatorPointer);
  }

  public boolean isValid() {
    return this.valid;
  }

  public boolean isOpen() {
    return this.open;
  }

  public void setOpen(boolean b) {
    this.open = b;
  }

  public void setValid(boolean b) {
    this.valid = b;
  }

  /**
   * Both flags are set separately; a parameter counts as usable only when it is open and valid.
   */
  public boolean isOpenAndValid() {
    return this.open && this.valid;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String s) {
    this.name = s;
  }
}
