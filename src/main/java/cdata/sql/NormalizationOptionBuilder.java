package cdata.sql;

import java.util.EnumSet;
import java.util.Set;

/**
 * Collects the normalizations to enable; build hands out the option set.
 */
public class NormalizationOptionBuilder
{
	private final Set<NormalizationOptions> enabled = EnumSet.noneOf(NormalizationOptions.class);

	public NormalizationOptionBuilder config(NormalizationOptions option, boolean enable)
	{
		if (enable)
			enabled.add(option);
		else
			enabled.remove(option);
		return this;
	}

	public NormalizationOption build()
	{
		return new NormalizationOption(enabled);
	}
}
