package JalraTor;

/** Represents an email address and associated fields. */
public class EmailAddress extends ElementBase {
  private String displayName;

  private String address;

  private String group;

  private int priority;

  public EmailAddress() {
    // Every field starts as an empty string, never null, so formatAddress can call length()
    // safely.
    this("", "", "", 0);
  }

  public EmailAddress(String address) {
    this("", address, "", 0);
  }

  public EmailAddress(String address, int priority) {
    this("", address, "", priority);
  }

  public EmailAddress(String displayName, String address, String group,
    int priority) {
    this.displayName = displayName;
    this.address = address;
    this.group = group;
    this.priority = priority;
  }

  /* ---------------------------
    GETTERS AND SETTERS
  ---------------------------*/
  public String getDisplayName() {
    return displayName;
  }

  public String getAddress() {
    return address;
  }

  public String getGroup() {
    return group;
  }

  public int getPriority() {
    return priority;
  }

  public void setDisplayName(String value) {
    displayName = value;
  }

  public void setAddress(String value) {
    address = value;
  }

  public void setGroup(String value) {
    group = value;
  }

  public void setPriority(int value) {
    priority = value;
  }

  public String formatAddress() {
    if (displayName.length() > 0) {
      return "\"" + displayName + "\" <" + address + ">";
    }
    else {
      return address;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof EmailAddress) {
      EmailAddress em = (EmailAddress)obj;
      // Equality depends only on address and priority. Display name and group are ignored, and a
      // null address throws here.
      return address.equals(em.getAddress()) && (priority == em.getPriority());
    }
    else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // hashCode comes from the same fields used in equals: address and priority.
    return java.util.Objects.hash(address, priority);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
