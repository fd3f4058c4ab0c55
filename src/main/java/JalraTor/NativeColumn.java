/*
 * Holds one column's native binding together with its position, name, label and size, and tracks
 * whether the column was modified. Any setInUse(true) marks it modified, and resetModified clears
 * that only while the binding is not in use.
 */
package JalraTor;

import cdata.jdbc.jdbcodbc.Pointer;

import java.nio.charset.Charset;

public class NativeColumn extends NativeBinding {
  protected int index;
  protected long size;
  protected String name;
  protected String label;
  protected boolean unsigned;
  protected boolean modified;

  public NativeColumn(int index, String name, String label, short hType, short sType, long size, Pointer pValue, Pointer pLen) {
    super(hType, sType, pValue, pLen);
    this.index = index;
    this.name = name;
    this.label = label;
    this.size = size;
    this.unsigned = false;
    this.modified = false;
  }

  /**
   * Frees the current native pointer before taking the handle's pointer, type and size, so the
   * previous buffer is released first.
   */
  public void update(BoundHandle handle) {
    if (pointer != null) {
      pointer.free();
    }
    pointer = handle.handle;
    type = handle.type;
    size = handle.size;
  }

  public int getIndex() {
    return index;
  }

  /**
   * A null or empty label falls back to the name.
   */
  public String getDisplayName() {
    return label != null && label.length() > 0 ? label : name;
  }

  public long getSize() {
    return size;
  }

  public boolean isUnsigned() {
    return unsigned;
  }

  public void setUnsigned(boolean unsigned) {
    this.unsigned = unsigned;
  }

  @Override
  public <T> T getAs(Class<T> type, Charset charset) {
    if (!unsigned) {
      return super.getAs(type, charset);
    }
    // Unsigned columns are read as an Integer, mapped with mapJdbcType(value, false), then
    // converted to the requested numeric type.
    int value = super.getAs(Integer.class, charset);
    int newValue = SqlValueConverter.mapJdbcType(value, false);
    return SqlValueConverter.convertNumber(newValue, type);
  }

  protected void setNames(String name, String label) {
    this.name = name;
    this.label = label;
  }

  @Override
  public void setInUse(boolean value) {
    super.setInUse(value);
    if (value) {
      modified = true;
    }
  }

  public boolean isModified() {
    return modified;
  }

  public void setModified(boolean value) {
    modified = value;
  }

  public void resetModified() {
    if (!inUse) {
      modified = false;
    }
  }
}
