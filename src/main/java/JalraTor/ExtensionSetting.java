package JalraTor;

/**
 * A named extension value of a connection's settings, which can be switched off without being
 * removed.
 */
public class ExtensionSetting {
  private String name = "";
  private String value = "";
  private boolean enabled = false;

  public ExtensionSetting() {
  }

  public ExtensionSetting(String name, String value, boolean enabled) {
    this.name = name;
    this.value = value;
    this.enabled = enabled;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
