/*
 * Holds a named event with string parameters, text, a value and a flag; getValue and getText
 * return "" in place of null.
 */
package JalraTor;

import java.util.HashMap;

class Event {
  private HashMap<String, String> params;
  private String name;
  private String text;
  private String value;
  private boolean flag;

  public String getValue() {
    return this.value == null?"":this.value;
  }

  public HashMap<String, String> getParams() {
    return this.params;
  }

  public String getName() {
    return this.name;
  }

  public String getText() {
    return this.text == null?"":this.text;
  }

  public void setText(String value) {
    this.text = value;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isFlag() {
    return this.flag;
  }

  public void setFlag(boolean flag) {
    this.flag = flag;
  }

  /**
   * The first argument becomes value, not name; name stays "" until setName is called.
   */
  public Event(String name, HashMap<String, String> params) {
    this.value = name;
    this.params = params;
    this.name = "";
  }
}
