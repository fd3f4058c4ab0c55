/*
 * Parses delimiter-separated name=value text into a Vector of Attribute objects, and writes such a
 * list back out as name="value" pairs joined by a delimiter. parseList and parseInto run a
 * two-state scanner over the characters and cut each piece out with trimSlice. findValue then
 * looks up entries by name, ignoring case. Each Attribute is a mutable name/value pair.
 */
package JalraTor;

import java.util.Vector;

class Attribute {
  private static final int STATE_NAME = 0;
  private static final int STATE_VALUE = 1;

  /**
   * Returns buf[start, end). When cutDelims is set it first cuts whitespace from both ends, and
   * when trimQuotes is set it then drops at most one double quote from each end. For example `
   * "ab" ` becomes ab, and quotes inside are kept.
   */
  private static String trimSlice(char[] buf, int start, int end, boolean cutDelims, boolean trimQuotes) {
    int left = start;
    int right = end;

    if (cutDelims) {
      while ((left < right) && isSpace(buf[left])) {
        ++left;
      }

      while ((right > left) && isSpace(buf[right - 1])) {
        --right;
      }
    }

    if (trimQuotes) {
      if ((left < right) && (buf[left] == '"')) {
        ++left;
      }

      if ((left < right) && (buf[right - 1] == '"')) {
        --right;
      }
    }

    return new String(buf, left, right - left);
  }

  private static boolean isSpace(char ch) {
    return Character.isWhitespace(ch);
  }

  public static Vector parseList(String attrs, char delim) throws DataException {
    return parseInto(new Vector(), attrs, delim);
  }

  /**
   * Appends to list and returns it, so several strings can feed one list; attrs must not be null.
   * A double quote toggles quotecnt inside a value, which hides the delimiter. With ';' the text
   * a=1; b="x;y"; c yields a=1, b=x;y, and c with an empty value. Empty input adds nothing, but an
   * empty segment such as ;; adds an entry with an empty name.
   */
  public static Vector parseInto(Vector list, String attrs, char delim) throws DataException {
    int nextState = STATE_NAME;
    int selectStart = 0;
    int i = 0;
    String attrName = "";
    String attrVal = "";
    int quotecnt = 0;
    char[] buf = attrs.toCharArray();

    for (i = 0; i < buf.length; ++i) {
      char cur = buf[i];
      switch (nextState) {
      case STATE_NAME:
        if (cur == '=') {
          attrName = trimSlice(buf, selectStart, i, true, false);
          selectStart = i + 1;
          nextState = STATE_VALUE;
          continue;
        } else if (cur == delim) {
          attrName = trimSlice(buf, selectStart, i, true, false);
          list.addElement(new Attribute(attrName, ""));
          selectStart = i + 1;
          continue;
        }
        break;
      case STATE_VALUE:
        if (cur == '"') {
          quotecnt = quotecnt == 0 ? 1 : 0;
          continue;
        }

        if (cur != delim || quotecnt != 0) {
          continue;
        }

        attrVal = trimSlice(buf, selectStart, i, true, true);

        list.addElement(new Attribute(attrName, attrVal));
        selectStart = i + 1;
        nextState = STATE_NAME;
      }
    }

    // Flushes the text after the last delimiter: either a pending value, or a bare name if
    // characters remain. A trailing delimiter therefore adds no empty entry.
    if (nextState == STATE_VALUE) {
      attrVal = trimSlice(buf, selectStart, i, true, true);
      list.addElement(new Attribute(attrName, attrVal));
    } else if (i > selectStart) {
      attrName = trimSlice(buf, selectStart, i, true, false);
      list.addElement(new Attribute(attrName, ""));
    }

    return list;
  }

  public static String joinAttributes(Vector list) {
    return joinAttributes(list, ";");
  }

  public static String joinAttributes(Vector list, String delim) {
    StringBuffer result = new StringBuffer();
    for (int s = 0; s < list.size(); ++s) {
      result.append(((Attribute) list.elementAt(s)).toString());
      if (s < list.size() - 1) {
        result.append(delim);
      }
    }
    return result.toString();
  }

  /**
   * Returns the value of the first entry whose name matches ignoring case, or "" when none does.
   * The caller can't tell that "" from an entry whose value is empty.
   */
  public static String findValue(Vector list, String name) {
    for (int i = 0; i < list.size(); ++i) {
      Attribute a = (Attribute) list.elementAt(i);
      if (a.matchesName(name)) {
        return a.getValue();
      }
    }
    return "";
  }

  private String name = "";
  private String value = "";

  public Attribute(String nameVal, String value) {
    setName(nameVal);
    setValue(value);
  }

  public void setName(String input) {
    this.name = input;
  }

  public String getName() {
    return name;
  }

  public void setValue(String i) {
    this.value = i;
  }

  public String getValue() {
    return value;
  }

  public boolean matchesName(String name) {
    return name.equalsIgnoreCase(this.name);
  }

  public String toString() {
    return name + "=\"" + value + "\"";
  }
}
