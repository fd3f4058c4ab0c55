/*
 * Builds JSON text in a StringBuffer through chained calls, inserting commas between siblings by
 * itself. needsComma is true right after a value or closing bracket; separate() writes a comma
 * only then and clears the flag. Nesting and name/value pairing are not checked, so callers must
 * balance begin and end calls themselves.
 */
package JalraTor;

public class JsonBuilder {

  private boolean needsComma = false;
  private StringBuffer buffer = new StringBuffer();

  public JsonBuilder beginObject() {
    separate();
    buffer.append('{');
    needsComma = false;
    return this;
  }

  public JsonBuilder endObject() {
    buffer.append('}');
    needsComma = true;
    return this;
  }

  public JsonBuilder beginArray() {
    separate();
    buffer.append('[');
    needsComma = false;
    return this;
  }

  public JsonBuilder endArray() {
    buffer.append(']');
    needsComma = true;
    return this;
  }

  public JsonBuilder addStringValue(String value) {
    return addValue(value, true);
  }

  public JsonBuilder addValue(String value, boolean asString) {
    separate();
    return writeValue(value, asString);
  }

  public JsonBuilder addProperty(String name, String value) {
    return addPropertyValue(name, value, true);
  }

  /**
   * writeName separates and writeValue does not, so a property gets at most one leading comma and
   * none after the colon. E.g. after beginObject the flag is false, so the first property gets no
   * comma; its value sets the flag, so the second property's writeName writes one first.
   */
  public JsonBuilder addPropertyValue(String name, String value, boolean asString) {
    return writeName(name).writeValue(value, asString);
  }

  public JsonBuilder writeName(String name) {
    separate();
    buffer.append(StringUtils3.toJsonString(name));
    buffer.append(':');
    return this;
  }

  public JsonBuilder writeValue(String value, boolean asString) {
    if (value == null) {
      buffer.append("null");
    }
    else {
      buffer.append(asString ? quote(value) : value);
    }
    needsComma = true;
    return this;
  }

  public JsonBuilder writeRaw(String text) {
    separate();
    buffer.append(text);
    needsComma = true;
    return this;
  }

  public JsonBuilder separate() {
    if (needsComma) {
      buffer.append(',');
    }
    needsComma = false;
    return this;
  }

  public JsonBuilder reset() {
    needsComma = false;
    buffer.setLength(0);
    return this;
  }

  @Override
  public String toString() {
    return buffer.toString();
  }

  private static String quote(String text) {
    if (text == null) return "null";
    if (text.length() <= 0) return "\"\"";
    return StringUtils3.toJsonString(text);
  }

}
