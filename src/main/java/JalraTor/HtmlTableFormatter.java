/*
 * Renders an item's attributes as an HTML table with one row per attribute name, in sorted order.
 * The first cell holds the name. The second cell holds the value, or a nested one-column table
 * when the attribute has more than one value. Names and values pass through StringUtils3.encode.
 */
package JalraTor;

import java.util.Arrays;
import java.util.Vector;

class HtmlTableFormatter implements ItemFormatter
{
  @Override
  public String toHtml(ResultRow item, String[] urls)
    throws ConnectorException
  {
    String s = "<table>";
    // The cast requires the item to be an ItemAdapter.
    RowKey node = ((ItemAdapter)item).getItem();
    Vector atts = node.getAttributeNames("*", false);
    String[] astr = new String[atts.size()];
    for (int i = 0; i < atts.size(); i++) {
      astr[i] = ((String)atts.elementAt(i));
    }
    // Sorting fixes the row order alphabetically, whatever order the node reports its attributes
    // in.
    Arrays.sort(astr);
    for (int i = 0; i < astr.length; i++)
    {
      String val = "";
      Vector children = node.getValues(astr[i], false);
      String arraytext;
      if ((children != null) && (children.size() > 1))
      {
        arraytext = val + "<table>";
        for (int j = 0; j < children.size(); j++) {
          arraytext = arraytext + "<tr><td>" + StringUtils3.encode((String)children.elementAt(j)) + "</td></tr>";
        }
        arraytext = arraytext + "</table>";
      }
      else
      {
        String value = item.getAttribute(astr[i]);
        // A missing single value leaves arraytext null, and concatenation writes it as the text
        // null.
        arraytext = value == null ? null : StringUtils3.encode(value);
      }
      s = s + "<tr><td>" + StringUtils3.encode(astr[i]) + "</td><td>" + arraytext + "</td></tr>";
    }
    return s + "</table>";
  }
  
  @Override
  public String getDescription()
  {
    return "<rsb:info title='[item.*]' descr='Formats the attributes of an item as a HTML table.'/>";
  }
}
