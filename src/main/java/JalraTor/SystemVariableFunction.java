package JalraTor;

import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IDataConnection;

/**
 * SYSTEM_VARIABLE(name): the value of the named setting of the current connection, or null when
 * the connection has no such setting.
 */
class SystemVariableFunction extends BaseFunction {
  public static final String FUNCTION_NAME = "SYSTEM_VARIABLE";

  public SystemVariableFunction() {
    super(FUNCTION_NAME, 12, 1, 1);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] arguments) throws Exception {
    IDataConnection connection = context.getConnection();
    if (connection == null || arguments[0] == null) {
      return null;
    }
    return connection.getConnectionProperty(arguments[0].toString());
  }
}
