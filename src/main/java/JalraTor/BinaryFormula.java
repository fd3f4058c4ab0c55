/*
 * Evaluates a binary SQL expression over one row: both operand formulas are evaluated, a null from
 * either yields null, and the operation is applied either as string concatenation or as arithmetic
 * in the long, double or BigDecimal path chosen by the result type code. The result type is taken
 * from the operands once and cached, so every later evaluation follows the same arithmetic path.
 */
package JalraTor;

import cdata.sql.FormulaBase;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IResultSet;
import cdata.sql.IValueConverter;
import cdata.sql.ResultDataType;
import cdata.sql.SqlOperationType;

import java.math.BigDecimal;
import java.math.MathContext;

final class BinaryFormula extends FormulaBase {

  private final IFormula left;
  private final IFormula right;
  private final SqlOperationType operation;
  private ResultDataType resultType;

  public BinaryFormula(IFormula left, SqlOperationType operation, IFormula right) {
    this.left = left;
    this.operation = operation;
    this.right = right;
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet row) throws Exception {
    Object rightValue;
    Object leftValue = left.evaluate(context, row);
    // The right operand is evaluated only when the left one is non-null, so a null left operand
    // skips any work or failure in the right formula.
    if (leftValue == null) return null;
    rightValue = right.evaluate(context, row);
    if (rightValue == null) return null;

    // Check for strings
    IValueConverter converter = context.getConverter();

    if (SqlOperationType.CONCAT == operation) {
      // CONCAT is handled before the result type is looked up, so it works on operands of any
      // type, each converted to text with "" passed as the converter's default.
      return converter.getValueAsString(leftValue, "") + converter.getValueAsString(rightValue, "");
    }

    ResultDataType type = this.getResultDataType(context);

    // Check for string plus
    if ((SqlOperationType.PLUS == operation) && (12 == type.DataType)) {
      // PLUS becomes concatenation only when the cached result type code is 12; for any other code
      // it falls through to arithmetic.
      return converter.getValueAsString(leftValue, "") + converter.getValueAsString(rightValue, "");
    }

    switch (type.DataType) {
      case -6: // TINYINT
        // The result is computed as a long and then narrowed, so out-of-range values wrap: 100 +
        // 100 gives 200, which the byte cast turns into -56.
        return (byte)evaluateLong(context, leftValue, rightValue, operation);
      case -5: // BIGINT
        return evaluateLong(context, leftValue, rightValue, operation);
      case 2: // NUMERIC
      case 3: // DECIMAL
        return evaluateDecimal(context, leftValue, rightValue, operation);
      case 4: // INTEGER
        return (int)evaluateLong(context, leftValue, rightValue, operation);
      case 5: // SMALLINT
        return (short)evaluateLong(context, leftValue, rightValue, operation);
      case 6: // FLOAT
        return (float)evaluateDouble(context, leftValue, rightValue, operation);
      case 8: // DOUBLE
        return evaluateDouble(context, leftValue, rightValue, operation);
      case 5000:
        return (short)evaluateLong(context, leftValue, rightValue, operation);
      case 5001:
        return (int)evaluateLong(context, leftValue, rightValue, operation);
      case 5002:
        return evaluateLong(context, leftValue, rightValue, operation);
      case 5003:
        return evaluateDecimal(context, leftValue, rightValue, operation);
      default:
        throw ErrorFactory4.create("Formula", "Unable to evaluate the expression.");
    }
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    if (resultType == null) {
      resultType = left.getResultDataType(context);
      ResultDataType t2 = right.getResultDataType(context);

      // Starts from the left operand's type and switches to the right operand's type when
      // ErrorCodeFilter.matchesFilter accepts the pair of type codes; because the result is
      // cached, the context passed on later calls is never consulted again.
      if (ErrorCodeFilter.matchesFilter(resultType.DataType, t2.DataType)) resultType = t2;
    }
    return resultType;
  }

  @Override
  public boolean resultIsConstant() throws Exception {
    return (left.resultIsConstant() && right.resultIsConstant());
  }

  private long evaluateLong(FormulaEvaluationContext context, Object leftValue, Object rightValue, SqlOperationType operation) throws Exception {
    IValueConverter converter = context.getConverter();
    long left = converter.getValueAsLong(leftValue, 0);
    long right = converter.getValueAsLong(rightValue, 0);
    // Values the converter cannot turn into a long become 0. Division truncates toward zero (7 / 2
    // gives 3, -7 / 2 gives -3), DIVIDE or MODULUS by 0 throws ArithmeticException, and overflow
    // wraps silently.
    if (SqlOperationType.PLUS == operation) return right + left;
    if (SqlOperationType.MINUS == operation) return left - right;
    if (SqlOperationType.MODULUS == operation) return left % right;
    if (SqlOperationType.MULTIPLY == operation) return left * right;
    if (SqlOperationType.DIVIDE == operation) return left / right;
    throw ErrorFactory4.create("Formula", "Unable to evaluate the expression.");
  }

  private double evaluateDouble(FormulaEvaluationContext context, Object leftValue, Object rightValue, SqlOperationType operation) throws Exception {
    IValueConverter converter = context.getConverter();
    double left = converter.getValueAsDouble(leftValue, 0);
    double right = converter.getValueAsDouble(rightValue, 0);
    // Unlike the long path, dividing by 0.0 throws nothing and yields Infinity or NaN, and % keeps
    // the dividend's sign (-7.5 % 2 gives -1.5).
    if (SqlOperationType.PLUS == operation) return right + left;
    if (SqlOperationType.MINUS == operation) return left - right;
    if (SqlOperationType.MODULUS == operation) return left % right;
    if (SqlOperationType.MULTIPLY == operation) return left * right;
    if (SqlOperationType.DIVIDE == operation) return left / right;
    throw ErrorFactory4.create("Formula", "Unable to evaluate the expression.");
  }

  private BigDecimal evaluateDecimal(FormulaEvaluationContext context, Object leftValue, Object rightValue, SqlOperationType operation) throws Exception {
    IValueConverter converter = context.getConverter();
    BigDecimal left = converter.getValueAsDecimal(leftValue, null);
    BigDecimal right = converter.getValueAsDecimal(rightValue, null);
    if (SqlOperationType.PLUS == operation) return left.add(right);
    if (SqlOperationType.MINUS == operation) return left.subtract(right);
    if (SqlOperationType.MULTIPLY == operation) return left.multiply(right);
    // Division uses MathContext.DECIMAL128 (34 significant digits) so a non-terminating quotient
    // such as 1 / 3 is rounded instead of throwing; a zero divisor still throws
    // ArithmeticException.
    if (SqlOperationType.DIVIDE == operation) return left.divide(right, MathContext.DECIMAL128);
    if (SqlOperationType.MODULUS == operation) return left.remainder(right);
    throw ErrorFactory4.create("Formula", "Unable to evaluate the expression.");
  }

}
