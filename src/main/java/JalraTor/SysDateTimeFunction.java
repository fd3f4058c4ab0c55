/*
 * SQL SYSDATETIME function declared as TIMESTAMP with no arguments; it checks the count and
 * delegates to a fresh CurrentTimestampFunction2 with the same context and parameters.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class SysDateTimeFunction extends BaseFunction {

public SysDateTimeFunction() {
  super("SYSDATETIME", Types.TIMESTAMP, 0, 0);
}

@Override
public Object evaluate(FunctionEvaluationContext context,
                       Object[] params) throws Exception {
  checkArgCount(params);
    
  return new CurrentTimestampFunction2().evaluate(context,params);
}


}
