/*
 * Describes the result column of an average aggregate from its first argument's dynamic binding.
 * The column's data type is kept only when it is 3 and is otherwise 8. Its column size is copied
 * from the argument.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IFunctionArg;
import cdata.sql.MetaInfo;

class AvgAggregateFunction extends AggregateFunction
{
	
	public AvgAggregateFunction()
	{
		super(avgName);
	}


	protected AvgAggregateFunction(String name)
	{
		super(name);
	}

	@Override
	protected IFunctionArg bindDynamicArg(IFunctionArg args[])
	{
		ColumnInfo co = args[0].getDynamicBinding();
		// An unbound first argument yields no result column at all.
		if (co == null)
		{
			return null;
		}
		int datatype = co.getDataType();

		// type 3 is kept, any other type becomes 8
		switch (datatype)
		{
		case 3:
			break;
		default:
			datatype = 8;
			break;
		}

		return new FunctionColumnInfo(new MetaInfo(-1, "", "", "", "", getName(), getName(), datatype, 0,
				co.getColumnSize(), 0, 0, false, false, false, true, true, false, false, null, null, null), null);
	}

}
