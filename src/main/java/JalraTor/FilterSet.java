package JalraTor;

/**
 * <p>
 * One key of a Box metadata instance: the item id, scope and template it belongs to, its value and
 * value type, and the JSON Patch operation pending on it (0 none, 1 add, 2 replace, 3 copy, 4 move,
 * 5 remove, 6 test; copy and move read the source key from <TT>from</TT>).
 */
public class FilterSet implements Cloneable {

  private TextBuffer scope = new TextBuffer();
  private TextBuffer template = new TextBuffer();
  private TextBuffer key = new TextBuffer();
  private TextBuffer idPrefix = new TextBuffer();
  private TextBuffer value = new TextBuffer();
  private TextBuffer from = new TextBuffer();
  private int operation;
  private int valueType;

  /**
   * <p>
   * Constructor for the <TT>FilterSet</TT> class.
   */
  public FilterSet() {
    // Resets the operation and value type to 0 and empties every text.
    this.clear();
  }

  /**
   * <p>
   * Resets every field to its empty value.
   */
  public void clear() {
    this.operation = 0;
    this.valueType = 0;
    this.scope.clear();
    this.template.clear();
    this.key.clear();
    this.idPrefix.clear();
    this.value.clear();
    this.from.clear();
  }

  /**
   * <p>
   * Returns a boolean indicating whether the item id, scope and template match this key's; each
   * of these is a wildcard pattern, and an empty one matches everything.
   */
  boolean matches(String id, String scope, String template) {
    // An empty pattern matches any value, including null.
    return (idPrefix.length() == 0 || idPrefix.matches(id))
        && (this.scope.length() == 0 || this.scope.matches(scope))
        && (this.template.length() == 0 || this.template.matches(template));
  }

  public String getScope() {
    return scope.getValue();
  }

  public void setScope(String scope) {
    this.scope.setValue(scope);
  }

  public String getTemplate() {
    return template.getValue();
  }

  public void setTemplate(String template) {
    this.template.setValue(template);
  }

  public int getOperation() {
    return operation;
  }

  public void setOperation(int operation) {
    this.operation = operation;
  }

  public String getKey() {
    return key.getValue();
  }

  public void setKey(String key) {
    this.key.setValue(key);
  }

  public String getIdPrefix() {
    return idPrefix.getValue();
  }

  public void setIdPrefix(String idPrefix) {
    this.idPrefix.setValue(idPrefix);
  }

  public String getValue() {
    return value.getValue();
  }

  public void setValue(String value) {
    this.value.setValue(value);
  }

  public String getFrom() {
    return from.getValue();
  }

  public void setFrom(String from) {
    this.from.setValue(from);
  }

  /**
   * <p>
   * Returns the value type: 1 a number, 2 a list of comma-separated strings, anything else a
   * string.
   */
  public int getValueType() {
    return valueType;
  }

  public void setValueType(int valueType) {
    this.valueType = valueType;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // The clone gets its own TextBuffer objects, so a setter called on one leaves the other as is.
    FilterSet copy = (FilterSet) super.clone();
    copy.scope = copyOf(scope);
    copy.template = copyOf(template);
    copy.key = copyOf(key);
    copy.idPrefix = copyOf(idPrefix);
    copy.value = copyOf(value);
    copy.from = copyOf(from);
    return copy;
  }

  private static TextBuffer copyOf(TextBuffer source) {
    TextBuffer copy = new TextBuffer();
    copy.setValue(source.getValue());
    return copy;
  }
}
