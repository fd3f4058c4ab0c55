/*
 * Base for formatters whose subclasses implement format3 over one argument array; format2 appends
 * prefix after parts, skipping parts when null or empty, and passes the combined array to format3.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.List;

public abstract class NamespaceFormatter {
   public static final String STRING_NS = "<ns prefix=SqlString         name=http://www.rssbus.com/formatters/string />";
   public static final String DATE_NS = "<ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string />";
   public static final String MATH_NS = "<ns prefix=SqlMath        name=http://www.rssbus.com/formatters/string />";

   public NamespaceFormatter() {
   }

   public abstract String format3(String[] parts) throws ConnectorException;

   public String format2(String[] parts, String[] prefix) throws ConnectorException {
      List<String> items = new ArrayList<>();
      if (parts != null && parts.length > 0) {
         for (String s : parts) {
            items.add(s);
         }
      }

      // Unlike parts, prefix has no null check; for example parts {a} and prefix {b, c} give {a,
      // b, c}.
      for (String s : prefix) {
         items.add(s);
      }

      return this.format3(items.toArray(new String[0]));
   }
}
