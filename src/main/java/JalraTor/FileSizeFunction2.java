/*
 * Turns a byte count into a readable size using binary units, as an attribute formatter whose
 * describe text documents a single optional bytes input.
 */
package JalraTor;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FileSizeFunction2 extends AttributeFormatter2 implements SqlNameMapper {
   @Override
   public String describe() {
      StringBuffer b = new StringBuffer();
      b.append("<rsb:info title='");
      b.append("[rss:attr | ");
      b.append(StringUtils3.getFunctionName(this));
      b.append("([bytes])]");
      b.append("' desc='");
      b.append("Returns a readable, formatted size.");
      b.append("'>");
      b.append("  <input name='bytes' desc='The optional size in bytes.'/>");
      b.append("  <output desc='The formatted size.'/>");
      b.append("</rsb:info>");
      return b.toString();
   }

   @Override
   public String formatSingle(String value, String[] args) throws ConnectorException {
      String res = "";

      try {
         // The thresholds are powers of 1024, and each unit keeps at most two decimals. For
         // example, 1536 gives 1.5 KB, 5242880 gives 5 MB, and 500 gives 500 Bytes.
         double dSize = Double.parseDouble(value);
         if (dSize >= 1.073741824E9) {
            NumberFormat form = new DecimalFormat("##.##");
            res = form.format(dSize / 1.073741824E9) + " GB";
         } else if (dSize >= 1048576.0) {
            NumberFormat form = new DecimalFormat("##.##");
            res = form.format(dSize / 1048576.0) + " MB";
         } else if (dSize >= 1024.0) {
            NumberFormat form = new DecimalFormat("##.##");
            res = form.format(dSize / 1024.0) + " KB";
         } else {
            // Below 1 KB the pattern keeps no decimals, so 500.6 rounds to 501 Bytes.
            NumberFormat form = new DecimalFormat("##");
            res = form.format(dSize) + " Bytes";
         }

         return res;
      } catch (Exception e) {
         throw new ConnectorException("GetFileSize", e.getMessage());
      }
   }
}
