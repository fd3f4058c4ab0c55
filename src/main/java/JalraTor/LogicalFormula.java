/*
 * Evaluates AND or OR over two sub-formulas with SQL three-valued logic, where null stands for
 * unknown. Non-null values are turned into booleans by the context's converter, defaulting to
 * false. Any operator other than And is treated as OR. The result counts as constant only when
 * both operands are constant.
 */
package JalraTor;

import cdata.sql.FormulaBase;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlLogicalOperator;

final class LogicalFormula extends FormulaBase {
  private final IFormula left;
  
  private final IFormula right;
  
  private final SqlLogicalOperator operator;
  
  public LogicalFormula(IFormula left, SqlLogicalOperator operator, IFormula right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }
  
  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet resultSet) throws Exception {
    // Both sides are evaluated before combining, so an error in the right side is raised even when
    // the left side alone would settle the result.
    Object leftValue = this.left.evaluate(context, resultSet);
    Object rightValue = this.right.evaluate(context, resultSet);
    if (this.operator == SqlLogicalOperator.And) {
      if (leftValue != null && rightValue != null)
        return 
          Boolean.valueOf((context.getConverter().getValueAsBoolean(leftValue, false) && context.getConverter().getValueAsBoolean(rightValue, false))); 
      // three-valued logic: one side unknown
      boolean value = false;
      if (leftValue != null) {
        value = context.getConverter().getValueAsBoolean(leftValue, false);
      } else {
        if (rightValue == null)
          return null; 
        value = context.getConverter().getValueAsBoolean(rightValue, false);
      } 
      // With one side unknown, a false known side decides AND: FALSE AND NULL gives false, while
      // TRUE AND NULL stays null.
      return value ? null : Boolean.valueOf(false);
    } 
    if (leftValue != null && rightValue != null)
      return Boolean.valueOf((context.getConverter().getValueAsBoolean(leftValue, false) || context.getConverter().getValueAsBoolean(rightValue, false))); 
    boolean value = false;
    if (leftValue != null) {
      value = context.getConverter().getValueAsBoolean(leftValue, false);
    } else {
      if (rightValue == null)
        return null; 
      value = context.getConverter().getValueAsBoolean(rightValue, false);
    } 
    // With one side unknown, a true known side decides OR: TRUE OR NULL gives true, while FALSE OR
    // NULL stays null.
    return value ? Boolean.valueOf(true) : null;
  }
  
  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    return ResultDataType.BOOLEAN;
  }
  
  @Override
  public boolean resultIsConstant() throws Exception {
    return (this.left.resultIsConstant() && this.right.resultIsConstant());
  }
}
