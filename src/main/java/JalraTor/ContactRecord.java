package JalraTor;

/**
 * Mutable record of contact text fields plus numeric counters. A clone gets its own TextBuffer
 * instances, holding the same text as the original.
 */
public class ContactRecord implements Cloneable {
  private long timeout;

  private TextBuffer name = new TextBuffer();

  private TextBuffer address = new TextBuffer();

  private TextBuffer city = new TextBuffer();

  private TextBuffer region = new TextBuffer();

  private TextBuffer postalCode = new TextBuffer();

  private long offset;

  private int flags;

  private long size;

  private int count;

  private long total;

  /** Initializes a new instance of the ContactRecord class. */
  public ContactRecord() {
    // The text buffers are already built by their field initializers before this runs, so clearing
    // them here is allowed.
    reset();
  }

  /** Resets all numeric fields to zero and clears the text fields. */
  public void reset() {
    this.timeout = 0;
    this.offset = 0;
    this.flags = 0;
    this.size = 0;
    this.count = 0;
    this.total = 0;
    // Text fields are cleared in place rather than replaced, so every holder of this record sees
    // the reset.
    this.name.clear();
    this.address.clear();
    this.city.clear();
    this.region.clear();
    this.postalCode.clear();
  }

  /* ---------------------------
    GETTERS AND SETTERS
  ---------------------------*/
  public long getTimeout() {
    return timeout;
  }

  public void setTimeout(long value) {
    timeout = value;
  }

  public String getName() {
    return name.getValue();
  }

  public void setName(String value) {
    name.setValue(value);
  }

  public String getAddress() {
    return address.getValue();
  }

  public void setAddress(String value) {
    address.setValue(value);
  }

  public String getCity() {
    return city.getValue();
  }

  public void setCity(String value) {
    city.setValue(value);
  }

  public String getRegion() {
    return region.getValue();
  }

  public void setRegion(String value) {
    region.setValue(value);
  }

  public String getPostalCode() {
    return postalCode.getValue();
  }

  public void setPostalCode(String value) {
    postalCode.setValue(value);
  }

  public long getOffset() {
    return offset;
  }

  public void setOffset(long value) {
    offset = value;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int value) {
    flags = value;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long value) {
    size = value;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int value) {
    count = value;
  }

  public long getTotal() {
    return total;
  }

  public void setTotal(long value) {
    total = value;
  }

  /**
   * Each text field is copied into a new buffer, so a setter or reset on the clone leaves the
   * original's text fields alone.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    ContactRecord copy = (ContactRecord) super.clone();
    copy.name = new TextBuffer().append(name);
    copy.address = new TextBuffer().append(address);
    copy.city = new TextBuffer().append(city);
    copy.region = new TextBuffer().append(region);
    copy.postalCode = new TextBuffer().append(postalCode);
    return copy;
  }
}
