/*
 * Logical NOT over another formula: evaluates the operand for the current row, converts it to
 * boolean through the context's converter and negates it. The result type is always BOOLEAN, and
 * it is constant exactly when the operand is.
 */
package JalraTor;

import cdata.sql.FormulaBase;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;

final class NotFormula extends FormulaBase {
  private final IFormula operand;

  public NotFormula(IFormula operand) {
    this.operand = operand;
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception {
    Object operandValue = operand.evaluate(context, rs);

    // A null operand yields false, not true or null.
    if (operandValue == null) { return false; }

    // The false argument is passed to the converter along with the value.
    return !context.getConverter().getValueAsBoolean(operandValue, false);
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    return ResultDataType.BOOLEAN;
  }

  @Override
  public boolean resultIsConstant() throws Exception {
    return operand.resultIsConstant();
  }
}
