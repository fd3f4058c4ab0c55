package JalraTor;

import cdata.sql.FunctionEvaluationContext;
import java.sql.Types;

public class RadiansFunction2 extends BaseFunction {

  public RadiansFunction2()
  {
    super("RADIANS", Types.DOUBLE, 1, 1);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext ctx, Object[] callParams)
    throws Exception
  {
    // check the number of arguments
    checkArgCount(callParams);

    // check to see if arguments are null
    if (isNullValue(callParams[0])) return null;

    // convert arguments to needed format
    double arg = sharedUtils.getValueAsDouble(callParams[0], 0);

    return arg * (Math.PI / 180);
  }

}
