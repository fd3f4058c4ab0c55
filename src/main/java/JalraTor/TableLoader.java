/*
 * Turns a string argument into tabular data. Text whose outer characters look like XML or JSON is
 * parsed in memory into result rows; other text is treated as a table name resolved through an
 * UpdateCache. loadTable returns a cursor. loadRows returns a row array and takes the cache path
 * only for names carrying a #temp marker, and cleanupTempTable drops such names. The xml and json
 * flags decide whether each format may be parsed.
 */
package JalraTor;

import cdata.sql.SqlTable;

import java.util.Vector;

public class TableLoader {

	public static AbstractCursor loadTable(UpdateCache cache, String inputValue,
	                                       String name, String rootTag, boolean xml, boolean json) throws Exception {

		AbstractCursor cursor = null;

		if (StringUtils3.isBlank(inputValue)) {
			throw ErrorFactory4.create("500",
					"The input for [{0}] was not recognized as a valid table name or aggregate.",
					new Object[]{name});
		}

		if (xml || json) {

			// Outer characters skip spaces, tabs, CR and LF. XML-looking text with xml false is
			// tried as a table name instead.
			char first = edgeChar(inputValue, FIRST);
			char last = edgeChar(inputValue, LAST);

			if (xml && '<' == first && '>' == last) {

				OperationContext session = (new OdbcDriver()).createSession();

				XmlParser parser = new XmlParser(session);
				ResultCollector2 rc = new ResultCollector2();

				parser.setCollector(rc);
				parser.setStrict(false);
				// Rows come from Row elements under the root tag, or under the document root when
				// rootTag is blank; rootTag Items gives /Items/Row.
				parser.parse(inputValue, (!StringUtils3.isBlank(rootTag) ? "/" + rootTag : "") + "/Row");

				return new ListResultSet3<>(rc.getResults());

			} else if (json && (('{' == first && '}' == last) || ('[' == first && ']' == last))) {

				OperationContext session = (new OdbcDriver()).createSession();

				JsonParser parser = new JsonParser(session);
				ResultCollector2 rc = new ResultCollector2();

				parser.setCollector(rc);
				parser.setStrict(false);
				parser.parse(inputValue, "/json");

				return new ListResultSet3<>(rc.getResults());
			}
		}

		if (cache != null) {
			cursor = cache.openCursor(SqlTable.createBuilder(inputValue).build());
		} else {
			throw ErrorFactory4.create("500",
					"The input for [{0}] was not recognized as a valid table name or aggregate.",
					new Object[]{name});
		}

		return cursor;
	}

	public static ResultRow[] loadRows(UpdateCache cache, String val,
	                             String name, String rootTag, boolean xml, boolean json) throws Exception {

		ResultRow[] rows = null;
		boolean hasTemp = false,
				isXml = false,
				isJson = false;
		String tableName;

		// Unlike loadTable, the trimmed text is tested directly, and blank text returns null
		// rather than throwing.
		tableName = StringUtils.trim(StringUtils.unwrap(val));
		if (!StringUtils3.isBlank(tableName)) {

			if (tableName.startsWith("<") && tableName.endsWith(">")) {
				isXml = true;
			} else if ((tableName.startsWith("{") && tableName.endsWith("}")) ||
					(tableName.startsWith("[") && tableName.endsWith("]"))) {
				isJson = true;
			} else if ((tableName.toLowerCase().indexOf("#temp")) > 0) {
				tableName = tableName.substring(0, tableName.toLowerCase().indexOf("#temp"));
				hasTemp = true;
			}

			if (isXml && xml) {

				OperationContext session = (new OdbcDriver()).createSession();

				XmlParser parser = new XmlParser(session);
				ResultCollector2 rc = new ResultCollector2();

				parser.setCollector(rc);
				parser.setStrict(false);

				// A fragment starting with <Row> or <row> is wrapped in the root tag so the path
				// can match, e.g. <Items><Row>..</Row></Items>.
				if (!StringUtils3.isBlank(rootTag) &&
						(tableName.indexOf("<Row>") == 0 || tableName.indexOf("<row>") == 0)) {
					tableName = "<" + rootTag + ">" + tableName + "</" + rootTag + ">";
				}

				parser.parse(tableName, (!StringUtils3.isBlank(rootTag) ? "/" + rootTag : "") + "/Row");

				Vector v = rc.getResults();
				rows = new ResultRow[v.size()];

				for (int i = 0; i < v.size(); i++) {
					rows[i] = (ResultRow) v.elementAt(i);
				}

			} else if (isJson && json) {

				OperationContext session = (new OdbcDriver()).createSession();

				JsonParser parser = new JsonParser(session);
				ResultCollector2 rc = new ResultCollector2();

				parser.setCollector(rc);
				parser.setStrict(false);
				parser.parse(tableName, "/json");

				Vector v = rc.getResults();
				rows = new ResultRow[v.size()];

				for (int i = 0; i < v.size(); i++) {
					rows[i] = (ResultRow) v.elementAt(i);
				}

			} else if (hasTemp && cache != null) {
				rows = cache.getRows(tableName);
			} else {
				throw ErrorFactory4.create("500",
						"The input for [{0}] was not recognized as a valid table name or aggregate.",
						new Object[]{name});
			}
		}

		return rows;
	}

	public static void cleanupTempTable(UpdateCache cache, String val) throws Exception {

		String tableName;
		tableName = StringUtils.trim(StringUtils.unwrap(val));

		// Passes the whole name, marker included, to dropTable; without a cache, nothing happens.
		if ((tableName.toLowerCase().indexOf("#temp")) > 0 && cache != null) {
			cache.dropTable(tableName);
		}
	}

	private static boolean isNonBlank(char c) {

		if (' ' != c && '\t' != c && '\r' != c && '\n' != c) {
			return true;
		}

		return false;
	}

	private static char edgeChar(String str, int position) {

		int length = str.length();

		if (FIRST == position) {

			for (int i = 0; i < length; i++) {

				char c = str.charAt(i);

				if (isNonBlank(c)) {
					return c;
				}
			}
		}

		if (LAST == position) {

			for (int i = length - 1; i >= 0; i--) {

				char c = str.charAt(i);

				if (isNonBlank(c)) {
					return c;
				}
			}
		}

		// Returned for all-blank strings or an unknown position; 0 matches no bracket check.
		return 0;
	}

	private static final int FIRST = 1, LAST = 2;
}
