package JalraTor;

/**
 * Settings holder built from the shared DEFAULTS with the value 12.
 */
class PresetSettingsHolder extends AggregateFunction
{
	public PresetSettingsHolder() 
	{
		super(DEFAULTS, 12);
	}
}
