/*
 * tobool formatter that maps a value to one of two caller-given strings, written as "<false
 * value>,<true value>".
 */
package JalraTor;

public class ToBoolFunction extends AttributeFormatter2 implements SqlNameMapper {
   @Override
   public String describe() {
      return "<rsb:info title='[rss:attr | tobool([outputformat])]' desc='Returns the boolean as a string specified by the parameter outputformat.'><input name='outputformat' desc='The output format specifier. <false value>,<true value> . e.g. yes,no<output desc='The boolean value of the attribute formatted as specified.'/></rsb:info>";
   }

   @Override
   public String formatSingle(String value, String[] args) throws ConnectorException {
      try {
         String format = null;
         if (args != null) {
            if (args.length > 0) {
               format = args[0];
            } else {
               // An empty args array falls back to "false,true".
               format = "false,true";
            }
         }

         // The value is read by StringUtils3.toBoolean with false as its fallback.
         boolean flag = StringUtils3.toBoolean(value, false);
         String[] parts = format.split(",");
         if (parts.length < 2) {
            throw new ConnectorException(
               StringUtils3.nameOf(this),
               "The outputformat argument of tobool must be a comma separated string of <false value>,<true value>"
            );
         } else {
            // The format "no, yes" splits into "no" and " yes", so a true value returns "yes"
            // after trimming; any parts past the second are ignored.
            return flag ? parts[1].trim() : parts[0].trim();
         }
      } catch (Exception e) {
         // The format error thrown above is also caught here and rethrown with only its message.
         throw new ConnectorException(StringUtils3.nameOf(this), StringUtils3.errorMessage(e));
      }
   }
}
