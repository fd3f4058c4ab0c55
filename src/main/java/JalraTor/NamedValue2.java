/*
 * Holds a name, a value and a category as strings, each defaulting to empty; the two-argument
 * constructor leaves the category empty.
 */
package JalraTor;

public class NamedValue2 extends ElementBase {
  private String name = "";
  private String value = "";
  private String category = "";

  public NamedValue2() {
  }

  public NamedValue2(String name, String value) {
    this(name, value, "");
  }

  public NamedValue2(String name, String value, String category) {
    this.name = name;
    this.value = value;
    this.category = category;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String value) {
    this.name = value;
  }

  public String getCategory() {
    return this.category;
  }

  public void setCategory(String value) {
    this.category = value;
  }

  public String getValue() {
    return this.value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    // Formats as {[category]name=value}, e.g. {[db]user=sa}, or {[]user=sa} when the category is
    // empty.
    return "{[" + this.category + "]" + this.name + "=" + this.value + "}";
  }
}
