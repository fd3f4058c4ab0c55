package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Formatters as a script applies them, "[_input.v | name(args)]": the script engine's format step
 * finds each formatter by name through the default operations (both formatter tables), evaluates
 * its arguments and hands it the attribute's values. Grouped by formatter family.
 */
class FormatStepTest {

	private static String apply(String expression, String value, String... more) throws ConnectorException {
		ScriptSession script = new ScriptSession(null);
		script.load(null, "test.rsb", "<rsb:script><rsb:set item=\"out\" attr=\"r\" value=\"" + expression + "\"/></rsb:script>", null, null);
		RequestContext context = new RequestContext(null, null, null);
		context.set(SessionManager.OPERATIONS_KEY, CoreOpsClassResolver.getInstance());
		RowKey input = new RowKey();
		input.setAttribute("v", value);
		for (int i = 0; i < more.length; i++) {
			input.setAttribute("p" + i, more[i]);
		}
		input.setAttributeValues("arr", new Vector(Arrays.asList("3", "1", "2", "2")));
		context.getInputNode().copyFrom(input, true);
		script.run(context);
		return context.findItem("out").getAttribute("r");
	}

	private static String fmt(String value, String formatter) throws ConnectorException {
		return apply("[_input.v | " + formatter + "]", value);
	}

	@Test
	void formattersAreFoundByNameInEitherTableAndChained() throws ConnectorException {
		assertEquals("ANN", apply("[_input.none | def('ann') | TOUPPER]", null));
		assertEquals("3", fmt("2.4", "ceiling"));
		assertEquals("3.0", fmt("2.4", "ceiling2"));
		assertEquals("2.57", fmt("2.567", "round"));
		assertEquals("2.570", fmt("2.567", "round2(2)"));
		ConnectorException e = assertThrows(ConnectorException.class, () -> fmt("x", "nosuchformatter"));
		assertEquals("rsb:format", e.getCode());
	}

	@Test
	void stringFormattersPadCutSearchAndTest() throws ConnectorException {
		assertEquals("**abc**", fmt("abc", "center(7, '*')"));
		assertEquals("...abc", fmt("abc", "rjust(6, '.')"));
		assertEquals("abcdef", fmt("abcdef", "ljust(3)"));
		assertEquals("bcd", fmt("abcdef", "substring(1, 3)"));
		assertEquals("ef", fmt("abcdef", "substring(4, 10)"));
		assertEquals("abcd", fmt("abcdef", "rsubstring(2)"));
		assertEquals("abXYcdef", fmt("abcdef", "insert(2, 'XY')"));
		assertEquals("aabc", fmt("abcabc", "remove(1, 2)"));
		assertEquals("5", fmt("abcabc", "rfind('c')"));
		assertEquals("b", fmt("a,b,c", "rsplit(',', 2)"));
		assertEquals("Hello World", fmt("hello world", "capitalizeall"));
		assertEquals("abc1", fmt("a-b_c 1!", "toalphanum"));
		assertEquals("false", fmt("12a", "isdigit"));
		assertEquals("dflt", fmt("", "empty('dflt')"));
		assertEquals("2", fmt("aXbXc", "count('X')"));
		assertEquals("45", fmt("abc123def456", "regex('\\\\d\\\\d', 1)"));
		assertEquals("yes", fmt("abc", "ifmatches('a*', 'yes', 'no')"));
	}

	@Test
	void numberFormattersComputeRoundAndCompare() throws ConnectorException {
		assertEquals("3.5", fmt("7", "divide(2)"));
		assertEquals("3", fmt("7", "div(2)"));
		assertEquals("1", fmt("7", "modulus(3)"));
		assertEquals("1024", fmt("2", "mathpow(10)"));
		assertEquals("1260", fmt("1255", "round2(-1)"));
		assertEquals("1235", fmt("1234.5", "decimal(0)"));
		assertEquals("-$1,234.50", fmt("-1234.5", "currency"));
		assertEquals("25.60%", fmt("0.256", "percentage"));
		assertEquals("true", fmt("5", "isbetween(5, 10)"));
		assertEquals("false", fmt("5", "isgreater(30)"));
		assertEquals("true", fmt("5", "lessthan(30)"));
		assertEquals("20", fmt("", "expr('(2+3)*4')"));
		assertEquals("1.5 KB", fmt("1536", "readablesize"));
	}

	@Test
	void dateFormattersReadAddDiffAndCompare() throws ConnectorException {
		assertEquals("2024-03-15", fmt("03/15/2024", "todate('yyyy-MM-dd', 'MM/dd/yyyy')"));
		assertEquals("2024-02-01 06", fmt("2024-01-31 10:00:00", "dateadd('hour', 20, 'yyyy-MM-dd HH')"));
		assertEquals("24", fmt("2024-03-15", "datediff('hour', '2024-03-14')"));
		assertEquals("1", fmt("2024-03-15", "compare('2024-03-20')"));
		assertEquals("false", fmt("1900", "isleap"));
		assertEquals("true", fmt("2000", "isleap"));
		assertEquals("2024-02-29", fmt("2024-02-10", "eomonth"));
		assertEquals("2024-03-31", fmt("2024-02-10", "eomonth(1)"));
		assertEquals("December", fmt("12", "tomonth"));
		assertEquals("133549344000000000", fmt("2024-03-15", "tofiletime"));
		assertEquals("March", fmt("month", "datename('2024-03-15')"));
	}

	@Test
	void encodingAndHashFormatters() throws ConnectorException {
		assertEquals("a%20b%26c", fmt("a b&c", "urlencode"));
		assertEquals("a b&c", fmt("a+b%26c", "urldecode"));
		assertEquals("&lt;a&amp;b&gt;", fmt("<a&b>", "htmlencode"));
		assertEquals("<a&b>", fmt("&lt;a&amp;b&gt;", "htmldecode"));
		assertEquals("'a' + CHAR(39) + 'b'", fmt("a'b", "sqlescape"));
		assertEquals("a\\\"b\\\\", fmt("a\"b\\", "jsonescape"));
		assertEquals("aGVsbG8=", fmt("hello", "base64encode"));
		assertEquals("qvTGHdzF6KLavt4PO0gs2a6pQ00=", fmt("hello", "sha1hash"));
		assertEquals("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d", fmt("hello", "sha1hash('false')"));
		assertEquals("04130747afca4d79e32e87cf2104f087", fmt("hello", "hmacmd5('key', 'false')"));
		assertEquals("b34ceac4516ff23a143e61d79d0fa7a4fbe5f266", fmt("hello", "hmacsha1('key', 'false')"));
	}

	@Test
	void arrayFormattersSeeEveryValueOfTheAttribute() throws ConnectorException {
		assertEquals("8", apply("[_input.arr | arraysum]", null));
		assertEquals("1", apply("[_input.arr | arraymin]", null));
		assertEquals("2", apply("[_input.arr | arraymedian]", null));
		assertEquals("3-1-2-2", apply("[_input.arr | implode('-')]", null));
		assertThrows(ConnectorException.class, () -> apply("[_input.arr | isequal(3)]", null));
	}

	@Test
	void jsonExtractFollowsNamesIndexesAndWildcards() throws ConnectorException {
		String doc = "{\"a\":[{\"b\":1},{\"b\":2}],\"c\":{\"d\":5},\"e\":[7,8,9]}";
		String extract = "[_input.v | json_extract([_input.p0])]";
		assertEquals("5", apply(extract, doc, "$.c.d"));
		assertEquals("{\"d\":5}", apply(extract, doc, "$.c"));
		assertEquals("8", apply(extract, doc, "$.e[1]"));
		assertEquals("1", apply(extract, doc, "$['a'][0].b"));
		assertEquals("9", apply(extract, doc, "$.e[last()]"));
		assertEquals("1,2", apply(extract, doc, "$.a.b"));
		assertEquals("5", fmt("<a><b>5</b></a>", "xml_extract('/a/b')"));
	}
}
