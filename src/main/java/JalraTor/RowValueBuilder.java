package JalraTor;

import cdata.sql.IExtraInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the extra info of a metadata item (its name and value pairs) into the one text value
 * that the metadata cache stores per row, and reads that text back into the flat name, value
 * list the metadata classes hold. Pairs are written as name=value separated by ';', with '\',
 * '=' and ';' escaped by '\'.
 */
class RowValueBuilder {

  public String build(IExtraInfo item) {
    if (item == null)
      return null;
    StringBuilder text = new StringBuilder();
    for (String name : item.listExtraInfoNames()) {
      String value = item.getExtraInfo(name);
      if (text.length() > 0)
        text.append(';');
      escape(text, name);
      if (value != null) {
        text.append('=');
        escape(text, value);
      }
    }
    return text.toString();
  }

  /**
   * A name written without '=' had a null value. Null or empty text gives an empty list.
   */
  public List<String> parse(String text) {
    List<String> values = new ArrayList<String>();
    if (text == null || text.length() == 0)
      return values;
    StringBuilder part = new StringBuilder();
    boolean inValue = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\\' && i + 1 < text.length()) {
        part.append(text.charAt(++i));
      } else if (c == '=' && !inValue) {
        values.add(part.toString());
        part.setLength(0);
        inValue = true;
      } else if (c == ';') {
        add(values, part, inValue);
        inValue = false;
      } else {
        part.append(c);
      }
    }
    add(values, part, inValue);
    return values;
  }

  private static void add(List<String> values, StringBuilder part, boolean inValue) {
    if (inValue) {
      values.add(part.toString());
    } else {
      values.add(part.toString());
      values.add(null);
    }
    part.setLength(0);
  }

  private static void escape(StringBuilder text, String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || c == '=' || c == ';')
        text.append('\\');
      text.append(c);
    }
  }
}
