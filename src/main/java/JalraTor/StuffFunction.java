/*
 * Implements a STUFF string function for the formatter namespace. describe returns its help
 * markup, and format3 deletes part of the first argument and inserts the fourth argument in its
 * place.
 */
package JalraTor;

public class StuffFunction extends NamespaceFormatter implements SqlNameMapper {
   @Override
   public String describe() {
      return "<rsb:info title='STUFF(character_expression , integer_start , integer_length , replaceWith_expression)' desc='Inserts a string into another string. It deletes the specified length of characters in the first string at the start position and then inserts the second string into the first string at the start position.'><ns prefix=SqlString         name=http://www.rssbus.com/formatters/string /><input name='character_expression' desc='The string expression.' req='true' /><input name='start' desc='The integer value that specifies the location to start deletion and insertion. If start or length is negative, null is returned. If start is longer than the string to be modified, character_expression, null is returned.' req='true' /><input name='length' desc='The integer that specifies the number of characters to delete. If length is longer than character_expression, deletion occurs up to the last character in replaceWith_expression.' req='true' /><input name='replaceWith_expression' desc='The expression of character data that will replace length characters of character_expression beginning at the start value.' req='true' /><output desc='The new string.'/></rsb:info>";
   }

   @Override
   public String format3(String[] args) throws ConnectorException {
      if(args != null && args.length == 4) {
         if(args[0] == null) {
            // A null source returns null before start and length are parsed, so bad integers then
            // go unreported.
            return null;
         } else {
            String s = args[0];
            // A null replacement acts as empty, which turns the call into a plain deletion.
            String v = args[3] == null ? "" : args[3];
            int start = -1;

            try {
               // The 1-based start becomes 0-based; a start of 0 gives -1 and so a null result.
               start = Integer.parseInt(args[1]) - 1;
            } catch (Exception e) {
               throw ErrorFactory4.createError(StringUtils3.nameOf(this), "You must specify an integer for the start position.", new Object[0]);
            }

            int len = -1;

            try {
               len = Integer.parseInt(args[2]);
            } catch (Exception e) {
               throw ErrorFactory4.createError(StringUtils3.nameOf(this), "You must specify an integer for the length.", new Object[0]);
            }

            // Start must fall inside the source and length must be non-negative, or the result is
            // null. The deletion end is clamped, so (abcdef, 2, 3, XYZ) gives a + XYZ + ef =
            // aXYZef, and (abc, 2, 10, Z) gives aZ.
            return start >= 0 && start < s.length() && len >= 0?s.substring(0, start) + v + s.substring(Math.min(s.length(), start + len)):null;
         }
      } else {
         throw ErrorFactory4.createError(StringUtils3.nameOf(this), "You must set four parameters.", new Object[0]);
      }
   }
}
