/*
 * SQL CHARINDEX formatter that checks how many arguments it gets and hands the search to a shared
 * IndexOfFunction2, with the arguments reordered.
 */
package JalraTor;

public class CharIndexFunction2 extends NamespaceFormatter implements SqlNameMapper {
	private static final IndexOfFunction2 helper = new IndexOfFunction2();

	@Override
	public String describe() {
		return "<rsb:info title='CHARINDEX(expressionToFind ,expressionToSearch [,start_location ])' desc='Returns the starting position of the specified expression in the character string.'>"
				+ "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />"
				+ "<input name='expressionToFind' desc='The character expression to find.' req=true/>"
				+ "<input name='expressionToSearch' desc='The character expression, typically a column, to search.' req=true/>"
				+ "<input name='start_location' desc='The optional character position to start searching for expressionToFind in expressionToSearch.'/>"
				+ "<output desc='The starting position if found. Otherwise, returns -1.' xs:type='int'/>"
				+ "</rsb:info>";
	}

	@Override
	public String format3(String[] a) throws ConnectorException {
		// Two or three arguments are required; any other count throws with this function's name.
		// The text to search, a[1], becomes the value, and the text to find plus the optional
		// start go into the format array, so CHARINDEX('b', 'abc', '1') calls formatSingle("abc",
		// {"b", "1"}).
		if (a.length < 2) {
			throw ErrorFactory4.create(StringUtils3.nameOf(this),
					"You must set at least two parameters.", new Object[0]);
		} else if (a.length > 3) {
			throw ErrorFactory4.create(StringUtils3.nameOf(this),
					"You can set at most three parameters.", new Object[0]);
		} else if (a.length == 2) {
			return helper.formatSingle(a[1], new String[] { a[0] });
		} else {
			return helper.formatSingle(a[1], new String[] { a[0], a[2] });
		}
	}

}
