package JalraTor;

/**
 * Reads the separators from an EDIFACT service string advice, such as UNA:+.? ' : the component
 * separator, the data element separator, the decimal mark, the release character, the repetition
 * separator and the segment terminator, in that order. Segments write a composite's parts apart
 * with the settings' repetition separator and repeats apart with its component separator, so the
 * two are stored that way round. The decimal mark is left unset: the settings write it after the
 * tag, where EDIFACT puts the data element separator. A space for the release character or the
 * repetition separator means that none is used; a line that stops before the terminator leaves
 * the terminator unset.
 */
class DelimiterParser
{
	public static void parse(String controlLine, DelimiterSettings settings)
	{
		settings.setRepetitionSeparator(controlLine.charAt(3));
		settings.setFieldSeparator(controlLine.charAt(4));
		settings.setReleaseChar(unlessSpace(controlLine.charAt(6)));
		settings.setComponentSeparator(unlessSpace(controlLine.charAt(7)));
		if (controlLine.length() > 8)
			settings.setSegmentTerminator(controlLine.charAt(8));
	}

	private static char unlessSpace(char c)
	{
		return (c == ' ') ? '\0' : c;
	}
}
