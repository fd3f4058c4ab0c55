/*
 * Evaluates a multi-argument formula by letting the base FunctionFormula produce the value, then
 * converting it to one result type chosen across all arguments.
 */
package JalraTor;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

/**
 * Formula of GREATEST, and of LEAST under that name. The result type is the widest of the argument
 * types, worked out once and then cached in cachedResultType.
 */
final class GreatestFunction extends FunctionFormula {
  private ResultDataType cachedResultType;
  
  public GreatestFunction(SqlFormulaColumn expr, List<IFormula> children) {
    this(expr, "GREATEST", children);
  }

  public GreatestFunction(SqlFormulaColumn expr, String name, List<IFormula> children) {
    super(expr, name, children);
  }
  
  /**
   * Returns null when the base evaluation does; otherwise it converts the value to the cached type
   * and scale, so a mix of argument types yields one consistent type.
   */
  public Object evaluate(FormulaEvaluationContext ctx, IResultSet currentRecord) throws Exception {
    Object obj = super.evaluate(ctx, currentRecord);
    if (obj == null)
      return null; 
    ResultDataType res = getResultDataType(ctx);
    return ctx.getConverter().getValueAsObject(obj, res.DataType, res.Scale, null);
  }
  
  /**
   * Computed on the first call only: the first argument's type is taken, and each later one
   * replaces it when ErrorCodeFilter.matchesFilter(current, candidate) is true. With no arguments
   * nothing is set, and the invalid-expression error naming the function is thrown.
   */
  public ResultDataType getResultDataType(FormulaEvaluationContext ctx) throws Exception {
    if (this.cachedResultType == null) {
      int numChildren = getArgumentCount();
      for (int i = 0; i < numChildren; i++) {
        ResultDataType res = getArgument(i).getResultDataType(ctx);
        if (this.cachedResultType == null || ErrorCodeFilter.matchesFilter(this.cachedResultType.DataType, res
            .DataType))
          this.cachedResultType = res; 
      } 
      if (this.cachedResultType == null)
        throw ErrorFactory4.create("Formula", "Invalid {0} expression.", new Object[] { name }); 
    } 
    return this.cachedResultType;
  }
}
