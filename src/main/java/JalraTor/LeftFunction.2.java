package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * LEFT(text, count) takes exactly two arguments; either being null yields null.
 */
public class LeftFunction extends BaseFunction {
   public LeftFunction() {
      super("LEFT", 12, 2, 2);
   }

   @Override
   public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
      this.checkArgCount(args);
      if(!this.isNullValue(args[0]) && !this.isNullValue(args[1])) {
         String text = sharedUtils.getValueAsString(args[0], null);
         int position = -1;
         int count = sharedUtils.getValueAsInt(args[1], 0);
         if(count < 0) {
            throw ErrorFactory4.formatError("Function", ErrorFactory4.formatMessage("The count value requires a positive number."), new Object[0]);
         } else {
            // A count past the end returns the whole text, e.g. LEFT('abc', 10) gives 'abc'; a
            // count of 0 gives an empty string.
            return text.substring(0, Math.min(text.length(), count));
         }
      } else {
         return null;
      }
   }
}
