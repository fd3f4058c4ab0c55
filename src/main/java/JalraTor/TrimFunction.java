/*
 * Provides TRIM in two forms. format3 serves the formatter namespace and hands its single argument
 * to a shared TrimFormatter. The nested SqlFunction evaluates SQL-style TRIM with a side keyword,
 * an optional set of characters to strip, and the value. It scans inward from one or both ends and
 * cuts the string once, with substring, where the scans stop.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;
import java.sql.Types;

public class TrimFunction extends NamespaceFormatter implements SqlNameMapper {
   /**
    * Shared by every instance and every call.
    */
   private static final TrimFormatter trimmer = new TrimFormatter();

   @Override
   public String describe() {
      return "<rsb:info title='TRIM(character_expression)' desc='Returns the character expression with leading and trailing blanks removed.'><ns prefix=SqlString         name=http://www.rssbus.com/formatters/string /><input name='character_expression' desc='The character expression.' req='true'/><output desc='The character expression with leading and trailing blanks removed.'/></rsb:info>";
   }

   @Override
   public String format3(String[] args) throws ConnectorException {
      if(args.length != 1) {
         throw ErrorFactory4.createError(StringUtils3.nameOf(this), "You must set one parameter.", new Object[0]);
      } else {
         // No options are passed, so the formatter's own trimming rules apply.
         return trimmer.formatSingle(args[0], new String[0]);
      }
   }

   public static class SqlFunction extends BaseFunction {
       /**
        * Codes for which end to trim, chosen from the first parameter.
        */
       static private int LEADING = 0;
       static private int TRAILING = 1;
       static private int BOTH = 2;
       public SqlFunction() {
           super("TRIM", Types.VARCHAR, 1, 3);
       }
    
       @Override
       public Object evaluate(FunctionEvaluationContext context, Object[] parameters) throws Exception {
           this.checkArgCount(parameters);
           int side = SqlFunction.BOTH;
           String trimChars = " ";
           String query = null;
           // The side keyword is matched case-insensitively; anything else, null included, raises
           // an error.
           String typeOfTrim = sharedUtils.getValueAsString(parameters[0], null);  
           if (StringUtils3.equalsIgnoreCase("LEADING", typeOfTrim)) {
               side = SqlFunction.LEADING;
           } else if (StringUtils3.equalsIgnoreCase("TRAILING", typeOfTrim)) {
               side = SqlFunction.TRAILING;
           } else if (StringUtils3.equalsIgnoreCase("BOTH", typeOfTrim)) {
               side = SqlFunction.BOTH;
           } else {
               throw ErrorFactory4.createException("Function", ErrorFactory4.localize("The first parameter of function TRIM is invalid. The possible values are 'LEADING', 'TRAILING' or 'BOTH'."), new Object[]{});
           }
           // Two parameters mean side and value, with spaces stripped; three mean side, characters
           // and value. With a single parameter the value stays null, and the result is an empty
           // string.
           if (parameters.length == 2) {
               query = sharedUtils.getValueAsString(parameters[1], null);
           } else {
               if (parameters.length == 3) {
                   trimChars = sharedUtils.getValueAsString(parameters[1], null);
                   query = sharedUtils.getValueAsString(parameters[2], null);
                 }
             }
           // A null or empty value yields an empty string, never null.
           if (StringUtils3.isNullOrEmpty(query)) {
              return "";
           }
          if (side ==SqlFunction.LEADING) {
              // A null character set falls back to a single space.
              return (trimChars == null) ? SqlFunction.trimLeading(" ", query) : SqlFunction.trimLeading(trimChars, query);
           }
          if (side ==SqlFunction.TRAILING) {
              return (trimChars == null) ? SqlFunction.trimTrailing(" ", query) : SqlFunction.trimTrailing(trimChars, query);
           }

          return (trimChars == null) ? SqlFunction.trimBoth(" ", query) : SqlFunction.trimBoth(trimChars, query);
       }
       /**
        * The characters act as a set, not a substring. With xy, the string xyyabcx becomes abc,
        * since the front scan removes x, y, y and the back scan removes x.
        */
       static private String trimBoth(String trimChars, String query) {
          char[] chArr = trimChars.toCharArray();
          int startIdx = 0;
          int endIdx = query.length();
          boolean found = true;
          while ((startIdx < endIdx) && found) {
              found = false;
              // An empty set matches nothing, so the string comes back unchanged.
              for (int x1 = 0; x1 < chArr.length; x1++) {
                  if (query.charAt(startIdx)==chArr[x1]) {
                      startIdx++;
                      found =true;
                      break;
                   }
               }
            }
          found = true;
          // The back scan never passes startIdx, so a string made only of trim characters becomes
          // empty.
          while ((endIdx > startIdx) && found) {
              found = false;
              for (int x1 = 0; x1 < chArr.length; x1++) {
                  if (query.charAt(endIdx - 1)==chArr[x1]) {
                      endIdx--;
                      found =true;
                      break;
                   }
               }
              if (!found) {
                  break;
               }
            }
          // When nothing was removed, the original string object is returned.
          if (startIdx <= 0 && endIdx >= query.length()) {
              return query;
           }
          return query.substring(startIdx, endIdx);
       }
       static private String trimLeading(String trimChars, String query) {
          char[] chArr = trimChars.toCharArray();
          int startIdx = 0;
          int endIdx = query.length();
          boolean found = true;
          while ((startIdx < endIdx) && found) {
              found = false;
              for (int x1 = 0; x1 < chArr.length; x1++) {
                  if (query.charAt(startIdx)==chArr[x1]) {
                      startIdx++;
                      found =true;
                      break;
                   }
               }
            }
          // For example, with xy, xxab becomes ab, while ab is returned as the same object.
          return (startIdx > 0) ? query.substring(startIdx, endIdx) : query;
       }
       static private String trimTrailing(String trimChars, String query) {
          char[] chArr = trimChars.toCharArray();
          int startIdx = 0;
          int endIdx = query.length();
          boolean found = true;
          while ((endIdx > startIdx) && found) {
              found = false;
              for (int x1 = 0; x1 < chArr.length; x1++) {
                  if (query.charAt(endIdx - 1)==chArr[x1]) {
                      endIdx--;
                      found =true;
                      break;
                   }
               }
            }
          // For example, with a space, ab followed by two spaces becomes ab.
          return (endIdx < query.length()) ? query.substring(startIdx, endIdx) : query;
       }
   }
}
