/*
 * Combines two formulas so the right one's value is produced only when the left one counts as
 * true; otherwise the shared NOT_MATCHED marker comes back.
 */
package JalraTor;

import cdata.sql.FormulaBase;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;

final class LogicalOrFormula extends FormulaBase {
   /**
    * A plain Object equals nothing but itself, so callers detect the marker by identity and it
    * can't clash with a real value.
    */
   public static final Object NOT_MATCHED = new Object();
   private final IFormula left;
   private final IFormula right;

   public LogicalOrFormula(IFormula left, IFormula right) {
      this.left = left;
      this.right = right;
   }

   public IFormula getLeft() {
      return this.left;
   }

   public IFormula getRight() {
      return this.right;
   }

   // evaluates the right formula only when the left one is true, otherwise returns NOT_MATCHED
   @Override
   public Object evaluate(FormulaEvaluationContext context, IResultSet data) throws Exception {
      Object resultLeft = this.left.evaluate(context, data);
      // A Boolean true skips the converter; any other left result is converted with false as the
      // default.
      if (resultLeft instanceof Boolean && (Boolean)resultLeft) {
         return this.right.evaluate(context, data);
      } else {
         return context.getConverter().getValueAsBoolean(resultLeft, false) ? this.right.evaluate(context, data) : NOT_MATCHED;
      }
   }

   @Override
   public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
      // Reports the right formula's type, since that is the only value returned apart from the
      // marker.
      return this.right.getResultDataType(context);
   }

   @Override
   public boolean resultIsConstant() throws Exception {
      // A missing operand makes the formula non-constant; otherwise both operands must be
      // constant.
      return this.left == null || this.right == null ? false : this.left.resultIsConstant() && this.right.resultIsConstant();
   }
}
