package JalraTor;

public class Substring2Function extends NamespaceFormatter implements SqlNameMapper {
   @Override
   public String describe() {
      return "<rsb:info title='SUBSTRING ( expression, start, length )' desc='Returns part of a character expression.'><ns prefix=SqlString         name=http://www.rssbus.com/formatters/string /><input name='expression' desc='The character expression.' req='true'/><input name='start' desc='The integer that specifies where the returned characters start; the first character is 1.' req='true'/><input name='length' desc='The positive integer that specifies how many characters of the expression are returned.' req='true'/><output desc='The part of the character expression.'/></rsb:info>";
   }

   @Override
   public String format3(String[] args) throws ConnectorException {
      if (args.length != 3) {
         throw ErrorFactory4.create("SUBSTRING", "You must set three parameters.", new Object[0]);
      }
      if (args[0] == null || args[1] == null || args[2] == null) {
         return null;
      }
      int start;
      int length;
      try {
         start = Integer.parseInt(args[1].trim());
      } catch (NumberFormatException e) {
         throw ErrorFactory4.create("SUBSTRING", "You must specify an integer for the start position.", new Object[0]);
      }
      try {
         length = Integer.parseInt(args[2].trim());
      } catch (NumberFormatException e) {
         throw ErrorFactory4.create("SUBSTRING", "You must specify an integer for the length.", new Object[0]);
      }
      if (length < 0) {
         throw ErrorFactory4.create("SUBSTRING", "You must specify a positive number for the length.", new Object[0]);
      }
      // As in SQL, a start before the first character uses up part of the length.
      long end = Math.min((long) start + length - 1, args[0].length());
      int from = Math.max(start, 1);
      if (end < from) {
         return "";
      }
      return args[0].substring(from - 1, (int) end);
   }
}
