/*
 * SQL function INDEXOF: finds the first case-insensitive position of the second argument in the
 * first, starting from an optional third argument, and returns null if either string argument is
 * null.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class IndexOfFunction extends BaseFunction {
   public IndexOfFunction() {
      super("INDEXOF", 4, 2, 3);
   }

   @Override
   public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
      this.checkArgCount(args);
      if (!this.isNullValue(args[0]) && !this.isNullValue(args[1])) {
         String text = this.sharedUtils.getValueAsString(args[0], null);
         String search = this.sharedUtils.getValueAsString(args[1], null);
         int startingIndex = 0;
         if (args.length > 2) {
            // The start is clamped to between 0 and the last index: for "abc", 10 becomes 2 and -5
            // becomes 0; empty text gives 0.
            startingIndex = Math.max(Math.min(StringUtils3.parseInt(sharedUtils.getValueAsString(args[2], null), 0), text.length() - 1), 0);
         }

         return indexOf2(text, search, startingIndex);
      } else {
         return null;
      }
   }

   static int indexOf2(String text, String search, int start) {
      if (text != null && search != null) {
         // Searching both the lower-case and upper-case forms and taking the smaller hit gives a
         // case-insensitive match: "Hello" with "LL" finds 2 in both.
         int pos1 = text.toLowerCase().indexOf(search.toLowerCase(), start);
         int pos2 = text.toUpperCase().indexOf(search.toUpperCase(), start);
         if (pos1 == -1) {
            return pos2;
         } else {
            return pos2 == -1 ? pos1 : Math.min(pos1, pos2);
         }
      } else {
         // -1 also means not found, as from String.indexOf.
         return -1;
      }
   }
}
