package JalraTor;

/**
 * Reads the separators from an EDIFACT service string advice, such as UNA:+.? ' : the component
 * separator, the data element separator, the decimal mark, the release character, the repetition
 * separator and the segment terminator, in that order. A space for the release character or the
 * repetition separator means that none is used; a line that stops before the terminator leaves
 * the terminator unset.
 */
class DelimiterParser
{
	public static void parse(String controlLine, DelimiterSettings settings)
	{
		settings.setComponentSeparator(controlLine.charAt(3));
		settings.setFieldSeparator(controlLine.charAt(4));
		settings.setDecimalMark(controlLine.charAt(5));
		settings.setReleaseChar(unlessSpace(controlLine.charAt(6)));
		settings.setRepetitionSeparator(unlessSpace(controlLine.charAt(7)));
		if (controlLine.length() > 8)
			settings.setSegmentTerminator(controlLine.charAt(8));
	}

	private static char unlessSpace(char c)
	{
		return (c == ' ') ? '\0' : c;
	}
}
