/*
 * Base for SQL functions that store their name, return type and argument-count bounds and leave
 * evaluation to subclasses. prepare folds a call into a constant when every argument has a static
 * binding, calling evaluate at preparation time with a null context; otherwise it returns column
 * metadata named after the function. Helpers let subclasses validate argument counts, detect SQL
 * nulls, drop non-finite numbers and read Boolean connection options.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IDataConnection;
import cdata.sql.IFunction;
import cdata.sql.IFunctionArg;
import cdata.sql.MetaInfo;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueType;

public abstract class BaseFunction implements IFunction {

	/**
	 * Static, so one converter instance is shared by every function object.
	 */
	protected static ObjectConverter sharedUtils = new ObjectConverter();	
	private final String name;
	private final int returnType;	
	/**
	 * A bound of -1 disables that side of the range check in checkArgCount.
	 */
	private final int minArgs, maxArgs;
	
	public BaseFunction(String n, int rt, int min, int max)
	{
		name = n;
		returnType = rt;
		minArgs = min;
		maxArgs = max;
	}		
	@Override
	public String getName() {
		return name;
	}
	public int[] getArgTypes() {
		return null;
	}
	@Override
	public int getReturnDataType() {
		return returnType;
	}
	public boolean isDeterministic() {
		return false;
	} 
	@Override
	public int getMaxArgs() {
		return maxArgs;
	}
	@Override
	public int getMinArgs() {
		return minArgs;
	}	
	@Override
	public abstract Object evaluate(FunctionEvaluationContext c, Object[] obj) throws Exception;
	@Override
	public boolean isPreEvaluatable() {
		return true;
	}	
	@Override
	public boolean isServerSideFunction() {
		return false;
	}
	@Override
	public boolean isAggregateFunction() {
		return false;
	}
	@Override
	public IFunctionArg prepare(IFunctionArg[] argsIn) throws Exception {		
		// i stops at the first argument that is null or has no static binding, so reaching the end
		// means every argument is a constant.
		int i = 0;
		for(; i < argsIn.length; i++)
		{
			if( argsIn[i] == null || argsIn[i].getStaticBinding() == null )
				break;
		}		
		// Calls with no arguments are not folded here and get metadata instead.
		if( argsIn.length == i && argsIn.length != 0 )
		{
			Object[] parms = new Object[argsIn.length];
			for( int j = 0; j < argsIn.length; j++ )
				parms[j] = SqlUtilities.getObjectFromSqlValue(argsIn[j].getStaticBinding());
			// evaluate receives a null context on this path, so subclass implementations must not
			// rely on it when all arguments are constants.
			Object evalResult = evaluate(null, parms);
			return new FunctionColumnInfo(null, new SqlValue(getReturnDataType(), evalResult, null));			
		} 
		return new FunctionColumnInfo(new MetaInfo(-1, 
				"",
				"",
				"",
				"",
				getName(),
				getName(),
				getReturnDataType(), 
				0,
				0,
				0,
				0,
				false,
				false,
				false,
				true,
				true,
				false,
				false,
				null,
				null,
				null
				), null);		
	}
	protected void checkArgCount(Object[] argsIn) throws Exception
	{
		// A null array counts as zero arguments.
		int args = argsIn == null ? 0 : argsIn.length;
		// Equal bounds mean a fixed arity with a dedicated message per count; otherwise the range
		// is checked. Example: bounds 1 and 3 with 4 arguments fail the max check and report the 1
		// to 3 range.
		if( minArgs == maxArgs )
		{
			if( minArgs == 0 && args != 0 )
				throw ErrorFactory4.create("Function", ErrorFactory4.localize("No parameters are accepted."), new Object[0]);
			if( minArgs == 1 && args != 1 )
				throw ErrorFactory4.create("Function", ErrorFactory4.localize("You must set one parameter."), new Object[0]);
			if( minArgs == 2 && args != 2 )
				throw ErrorFactory4.create("Function", ErrorFactory4.localize("Two parameters are required."), new Object[0]);
			if( minArgs == 3 && args != 3 )
				throw ErrorFactory4.create("Function", ErrorFactory4.localize("You must set three parameters."), new Object[0]);
			if( minArgs == 4 && args != 4 )
				throw ErrorFactory4.create("Function", ErrorFactory4.localize("You must set four parameters."), new Object[0]);
			if( minArgs == 5 && args != 5 )
				throw ErrorFactory4.create("Function", ErrorFactory4.localize("You must set five parameters."), new Object[0]);				
			if( minArgs == 7 && args != 7 )
				throw ErrorFactory4.create("Function", ErrorFactory4.localize("You must set seven parameters."), new Object[0]);
			if( minArgs == 8 && args != 8 )
				throw ErrorFactory4.create("Function", ErrorFactory4.localize("Eight parameters are required."), new Object[0]);			
		}
		else 
		{			
			if( minArgs > -1 && args < minArgs )
				throw ErrorFactory4.create("Function", ErrorFactory4.localize("You must set {0} to {1} parameters.", minArgs, maxArgs), new Object[0]);
			if( maxArgs > -1 && args > maxArgs )
				throw ErrorFactory4.create("Function", ErrorFactory4.localize("You must set {0} to {1} parameters.", minArgs, maxArgs), new Object[0]);	
		}
	}	
	protected boolean isNullValue(Object arg)
	{
		if( arg == null )
			return true;		
		// SQL NULL can arrive either as a Java null or as a SqlValue whose type is NULL; both
		// count.
		return arg instanceof SqlValue && ((SqlValue)arg).getValueType() == SqlValueType.NULL;
	}
	/**
	 * NaN and infinities become null; any finite value is returned boxed as a Double.
	 */
	protected Object toFiniteValue(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return null;
        }
        return value;
    }
	/**
	 * Only a Boolean setting is honoured; a missing option or a value of any other type yields
	 * defaultValue.
	 */
	protected boolean getBooleanOption(IDataConnection connection, DbOptions optionName, boolean defaultValue) {
        Object optionSetting = connection.getDbOption(optionName);
        if (optionSetting instanceof Boolean) {
            return ((Boolean) optionSetting).booleanValue();
        }
        return defaultValue;
    }
}
