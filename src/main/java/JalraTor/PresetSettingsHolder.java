package JalraTor;

/**
 * The STRING_AGG aggregate, whose result is VARCHAR (12).
 */
class PresetSettingsHolder extends AggregateFunction
{
	public PresetSettingsHolder() 
	{
		super(stringAggName, 12);
	}
}
