/*
 * Implements the SQL function JSON_ESCAPE with a VARCHAR result. A null argument yields null, a
 * String is escaped through StringUtils3.escapeJson, and any other argument type raises an error.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class JsonEscapeFunction extends BaseFunction {
  public static final String NAME = "JSON_ESCAPE";

  public JsonEscapeFunction() {
    super(NAME, Types.VARCHAR, 1, 1);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] p)
      throws Exception {
    checkArgCount(p);
    if (isNullValue(p[0]))
      return null;
    if (p[0] instanceof String)
      return StringUtils3.escapeJson((String) p[0], false);
    throw ErrorFactory4.create("Function",
        ErrorFactory4.translate("The parameter is not a valid value."),
        new Object[0]);
  }
}
