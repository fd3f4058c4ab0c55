/*
 * Base for REST clients that send and receive JSON, using two JsonWriter instances: writer builds
 * request bodies and reader parses responses. The public accessors and evaluateProperty's X*
 * properties all read from reader's current path, which setPath and the indexed-path helpers move.
 * serializeTo loads a response body into reader and selects "/json" as the starting path. The
 * scratch buffer is shared by isJson, getInt and getLong, so each of them overwrites its contents.
 * reset runs the base reset first and then reinitialises both JSON objects.
 */
package JalraTor;

import java.util.Vector;

public abstract class HttpTransport extends RestClient {
  
  protected TextBuffer scratch = new TextBuffer();

  protected JsonWriter writer;
  protected JsonWriter reader;

  public HttpTransport(Object executor, Object connection) {
    super(executor, connection);
    // Both objects get the same executor and connection; only the roles given by the init helpers
    // set them apart.
    writer = new JsonWriter(executor, connection); 
    reader = new JsonWriter(executor, connection); 
    init();
  }

  private void init() {
    initWriter();
    initReader();
    scratch.clear();
  }

  public Vector getChildren() {
    return reader.getNameStack();
  }

  public int getChildCount() {
    return reader.getStackIndex();
  }

  public String getElementName() {
    return reader.getNamePath();
  }

  public String getParentName() {
    return reader.getElementName();
  }

  public String getPath() {
    return reader.getElementValue();
  }

  public void setPath(String path) {
    reader.setPath(path);
  }

  public String getSubTree() {
    return reader.getTextValue();
  }

  public String getText() {
    return reader.getErrorMessage();
  }

  @Override
  public void reset() {
    super.reset();
    init();
  }

  @Override
  protected String evaluateProperty(PropertyReader property) throws ProtocolException {
    // Each X* name answers reads. Only XPath also accepts a write, and any other write falls
    // through to return "". An index outside 0..getChildCount()-1 also yields "", and names not
    // listed here go to the superclass.
    if (property.nameIs("XChildCount")) {
      if (property.isGet()) return "" + getChildCount();
    }
    else if (property.nameIs("XChildName")) {
      if (property.isGet()) {
        int i = property.getIndex();
        if (i >= 0 && i < getChildCount()) return ((JsonPathNode)getChildren().get(i)).getKey();
      }
    }
    else if (property.nameIs("XChildXText")) {
      if (property.isGet()) {
        int i = property.getIndex();
        if (i >= 0 && i < getChildCount()) return ((JsonPathNode)getChildren().get(i)).getValue();
      }
    }
    else if (property.nameIs("XElement")) {
      if (property.isGet()) return getElementName();
    } 
    else if (property.nameIs("XParent")) {
      if (property.isGet()) return getParentName();
    } 
    else if (property.nameIs("XPath")) {
      if (property.isGet()) return getPath();
      // A write to XPath moves the reader's current path to the given value; the call then returns
      // "".
      setPath(property.getValue());
    } 
    else if (property.nameIs("XSubTree")) {
      if (property.isGet()) return getSubTree();
    } 
    else if (property.nameIs("XText")) {
      if (property.isGet()) return getText();
    } 
    else return super.evaluateProperty(property);
    return "";
  }

  protected boolean isJson() {
    // Reuses scratch, so its contents do not survive this call.
    scratch.set(getContentType());
    // For example, "application/json; charset=utf-8" counts as JSON because only containment is
    // tested.
    return scratch.contains("application/json");
  }

  @Override
  protected void serializeTo(TextBuffer buffer) {
    // The reader is reset even for an empty body, so a blank response clears any document that was
    // parsed before.
    initReader();
    if (buffer.length() == 0) return;
    reader.setSourceText(buffer.getValue());
    reader.process();
    // After parsing, the current path is "/json", so later relative navigation starts at the
    // document root.
    reader.setPath("/json");
  }

  // Writer helper methods

  void initWriter() {
    writer.reset();
    writer.setBuildDom(true);
    writer.setInputFormat(3);
  }

  void writeList(String name, StringList arr, int type) {
    // A null or empty name writes the array with no property name, as an element inside an
    // enclosing array needs.
    if (name != null && (lengthOf(name) > 0)) writer.writePropertyName(name);
    writer.startArray();
    for (int i = 0; i < arr.size(); i++) {
      writer.writeToken(arr.getItem(i), type);
    }
    writer.endArray();
  }

  void writeListIfPresent(String name, StringList arr, int type) {
    // Unlike writeList, this writes nothing at all for a null or empty array, so no "name": []
    // appears in the body.
    if (name == null || (lengthOf(name) <= 0) || arr == null || arr.size() == 0) return;
    writeList(name, arr, type);
  }

  void writeTextNode(String name, String value) {
    writer.writeNamedValue(name, value, 2);
  }

  void writeNode(String name, String value, int type) {
    // Empty values are left out entirely, while writeTextNode writes them whatever their value.
    if (name == null || (lengthOf(name) <= 0) || value == null || (lengthOf(value) <= 0)) return;
    writer.writeNamedValue(name, value, type);
  }

  void writeBoolean(String name, boolean value) {
    writer.writeNamedValue(name, (value) ? "true" : "false", 4);
  }

  void writeInt(String name, int value) {
    writer.writeNamedValue(name, "" + value, 3);
  }

  void writeLong(String name, long value) {
    writer.writeNamedValue(name, "" + value, 3);
  }

  void writeNull(String name) {
    writer.writeNamedValue(name, "", 5);
  }

  // Reader helper methods

  void initReader() {
    reader.reset();
    reader.setBuildDom(true);
    reader.setInputFormat(3);
  }

  void fillChildren(StringList arr) {
    // The list is cleared first, so it ends up empty when the current element has no children.
    arr.clear();
    boolean old = reader.isShowXTextForComplexElement();
    try {
      Vector children = getChildren();
      int count = getChildCount();
      for (int i = 0; i < count; i++) {
        // Each entry is the value of one child node, in stack order, up to getChildCount().
        arr.add(((JsonPathNode)children.get(i)).getValue());
      }
    } finally { reader.setShowXTextForComplexElement(old); }
  }

  boolean isTrue() {
    // isTrue and isNull both compare the current element's text from getText against a literal.
    return (compareText("true", getText()) == 0);
  }

  int getInt() {
    // Parsing goes through scratch, so it overwrites whatever isJson or an earlier read left
    // there.
    scratch.set(getText());
    return scratch.toInt();
  }

  long getLong() {
    scratch.set(getText());
    return scratch.toLong();
  }

  boolean isNull() {
    return (compareText("null", getText()) == 0);
  }

  void setSubPath(String path, String subPath) {
    setPath(path + subPath);
  }

  void setIndexedPath(String path, int index) {
    setIndexedSubPath(path, index, "");
  }

  void setIndexedSubPath(String path, int key, String subpath) {
    // For example, ("/json/items", 2, "/name") selects "/json/items/[2]/name".
    setPath(path + "/[" + key + "]" + subpath);
  }

  boolean hasPathEntry(String name) {
    return reader.isElementPresent(name);
  }

  // Copies the value of the path element to the parameter if the element exists
  // (and, when skipNulls is set, isn't null), then restores the previous current path
  boolean copyValueTo(String path, TextBuffer result) {
    return copyValueIfExists(path, false, result);
  }

  boolean copyValueIfExists(String path, boolean skipNulls, TextBuffer result) {
    // Saves the current path so it can be restored once the value has been copied.
    String curPath = reader.getElementValue();
    // With skipNulls set, an element whose text is "null" returns false as if absent. On a false
    // result, result is left unchanged and the saved path is not restored.
    if (pathExists(path) && !(skipNulls && isNull())) {
      result.set(reader.getErrorMessage());
      reader.setPath(curPath);
      return true;
    }
    return false;
  }

  boolean pathExists(String path) {
    return reader.isNameKnown(path);
  }

  boolean concatPathExists(String path, String subPath) {
    return pathExists(path + subPath);
  }

  // Other names the clients call

  boolean hasChild(String path, String subPath) { return concatPathExists(path, subPath); }
  boolean hasPath(String path) { return pathExists(path); }
  void selectPath(String path) { setPath(path); }
  void selectPathItem(String path, int index) { setIndexedPath(path, index); }
  boolean pathHasValue(String path) { return pathExists(path); }
  boolean loadText(String path, TextBuffer result) { return copyValueTo(path, result); }
  String getString() { return getText(); }
  String getKey() { return getText(); }
  boolean getBoolean() { return isTrue(); }
  int childCount() { return getChildCount(); }
  void resetWriter() { initWriter(); }
  void beginBody() { initWriter(); }
  void resetReader() { initReader(); }
  void resetResponse() { initReader(); }
  boolean isJsonResponse() { return isJson(); }
  void loadJson(TextBuffer body) { serializeTo(body); }
  void parseBody(TextBuffer body) { serializeTo(body); }
  void writeString(String name, String value) { writeTextNode(name, value); }
  void writeValue(String name, String value, int type) { writeNode(name, value, type); }

  void addQueryParamIfNotEmpty(String name, String value) {
    // An empty value adds no query parameter, so no name= with a blank value is sent.
    if (lengthOf(value) > 0) addQueryParam(name, value);
  }

  void addQueryParamIf(boolean condition, String name, String value) {
    if (condition) addQueryParam(name, value);
  }

  void addIntQueryParamIf(boolean condition, String name, int value) {
    if (condition) addQueryParam(name, "" + value);
  }

}
