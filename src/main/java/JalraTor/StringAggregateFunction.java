package JalraTor;

/**
 * The STRING_AGG aggregate, whose result is VARCHAR (12).
 */
class StringAggregateFunction extends AggregateFunction
{
	public StringAggregateFunction() 
	{
		super(stringAggName, 12);
	}
}
