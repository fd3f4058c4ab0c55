package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class CosFunction extends BaseFunction
{

    public CosFunction() 
    {
        super("COS", Types.DOUBLE, 1, 1);
    }

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception 
	{
        checkArgCount(args);
        
        // A SQL NULL argument yields NULL rather than cos(0).
        if (isNullValue(args[0]))
        	return null;        
                
        double value = sharedUtils.getValueAsDouble(args[0], 0.0);        
        // Math.cos takes radians.
        return Math.cos(value);        
    }
}
