package JalraTor;

import java.util.Map;

/**
 * A procedure run that the parameter dialog asks for: the procedure's name and its parameter
 * values by name. The handler sets the flag when it ran, else the name to the error.
 */
class ClientRecord {

  private final String value;
  private final Map<String, String> params;

  private boolean flag;
  private String name;

  public ClientRecord(String value, Map<String, String> params) {
    this.value = value;
    this.params = params;
  }

  public String getValue() {
    return value;
  }

  public Map<String, String> getParams() {
    return params;
  }

  public boolean getFlag() {
    return flag;
  }

  public void setFlag(boolean flag) {
    this.flag = flag;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
