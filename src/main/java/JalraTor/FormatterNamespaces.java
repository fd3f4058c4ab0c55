/*
 * Shared string constants: ns markup fragments that describe() methods add to their help text, and
 * the literal text formatters return for true, false and empty results.
 */
package JalraTor;

public class FormatterNamespaces
{
	/**
	 * Attribute quoting differs between entries; each fragment is added as written, so its text is
	 * exactly what callers get.
	 */
	public static final String PATH_FORMATTER = "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />";
	public static final String DATE_FORMATTER = "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />";
	public static final String HTML_FORMATTER = "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />";
	public static final String MISC_FORMATTER = "<ns prefix=Miscellaneous    name=http://www.vendor.example/formatters/misc />";
	public static final String MATH_FORMATTER = "<ns prefix=Math             name=http://www.vendor.example/formatters/math />";
	/**
	 * CapitalizeFormatter appends this fragment to its description; STRING_FORMATTER_COPY holds
	 * the same text.
	 */
	public static final String STRING_FORMATTER = "<ns prefix=String         name=http://www.vendor.example/formatters/string />";
	public static final String STRING_FORMATTER_COPY = "<ns prefix=String         name=http://www.vendor.example/formatters/string />";
	public static final String GRAPHIC_FORMATTER = "<ns prefix='Graphic'    name='http://www.vendor.example/formatters/graphics' />";
	public static final String JSON_FORMATTER = "<ns prefix='JSON'             name='http://www.vendor.example/formatters/json' />";
	public static final String CHART_FORMATTER = "<ns prefix='Chart'          name='http://www.vendor.example/ns?GChartFormatter/v1'/>";
	public static final String FEED_FORMATTER = "<ns prefix='Feed' name='http://www.vendor.example/ns?FeedFormatter/v1'/>";

	/**
	 * Returned as text results; CapitalizeFormatter returns EMPTY_VALUE for empty input.
	 */
	public static final String TRUE_VALUE = "true";
	public static final String FALSE_VALUE = "false";
	public static final String EMPTY_VALUE = "";
}
