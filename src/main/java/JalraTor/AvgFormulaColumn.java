/*
 * Computes the SQL type an AVG formula reports, deciding once from its argument's type and then
 * caching it. DECIMAL, DATE, TIME and TIMESTAMP arguments keep their own type; every other type
 * becomes DOUBLE, with its sizes looked up for the connection.
 */
package JalraTor;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.sql.Types;
import java.util.List;

/**
 * AVG formula whose result is treated as DOUBLE, unless the argument is a DECIMAL or a date/time value, in which case
 * the argument's type is kept.
 */
final class AvgFormulaColumn extends FunctionFormula {
  /**
   * Null until the first getResultDataType call; later calls return it without consulting their
   * context.
   */
  private ResultDataType cachedResultType;

  public AvgFormulaColumn(SqlFormulaColumn column, List<IFormula> parameters) {
    super(column, "AVG", parameters);
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    if (cachedResultType == null) {
      ResultDataType columnType = super.getResultDataType(context);
      int expectedType = -1;
      // Example: an INTEGER argument falls to default and yields DOUBLE, while a DECIMAL
      // argument's own result type is reused unchanged.
      switch (columnType.DataType) {
        case Types.DECIMAL:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
          expectedType = -1;
          break;
        default:
          expectedType = Types.DOUBLE;
          break;
      }

      if (expectedType == -1) {
        cachedResultType = columnType;
      } else {
        int[] typeInfo = TypeNames.computeColumnSizesWithScale(context.getConnection(), expectedType, null, null, null, false);
        cachedResultType = new ResultDataType(expectedType, typeInfo[0], typeInfo[1], typeInfo[2]);
      }
    }
    return cachedResultType;
  }
}
