package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlParser;
import cdata.sql.TableInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A connection's script data access over a folder of .rsd and .rsb scripts: the procedure runner
 * finds the scripts, and the script engine answers their @info runs and runs them for a query.
 */
class ProcedureRunnerTest {

	private static final String NS = " xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"";

	@TempDir
	Path folder;

	private ScriptDataAccess access(String... scripts) throws Exception {
		for (int i = 0; i < scripts.length; i += 2) {
			Files.write(folder.resolve(scripts[i]), scripts[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		DataAccessFactory connection = new DataAccessFactory("test");
		connection.setConnectionProperty("Location", folder.toString());
		ScriptDataAccess access = new ScriptDataAccess(connection, null);
		connection.setDataAccess(access);
		return access;
	}

	private static final String ORDERS = "<rsb:script" + NS + ">\n"
		+ "<rsb:info title=\"Orders\" desc=\"All orders\" other:version=\"20\">\n"
		+ "  <attr name=\"Id\" xs:type=\"int\" key=\"true\" readonly=\"true\" desc=\"The id\"/>\n"
		+ "  <attr name=\"Name\" xs:type=\"string\" columnsize=\"50\"/>\n"
		+ "  <input name=\"Since\" xs:type=\"date\"/>\n"
		+ "</rsb:info>\n"
		+ "<rsb:set attr=\"uri\" value=\"http://localhost/orders\"/>\n"
		+ "<rsb:script method=\"GET\">\n"
		+ "  <rsb:set attr=\"out.Id\" value=\"1\"/><rsb:set attr=\"out.Name\" value=\"[_input.who | def('ann') | toupper]\"/>\n"
		+ "  <rsb:push item=\"out\"/>\n"
		+ "  <rsb:set attr=\"out.Id\" value=\"2\"/><rsb:set attr=\"out.Name\" value=\"bob\"/>\n"
		+ "  <rsb:push item=\"out\"/>\n"
		+ "</rsb:script>\n"
		+ "<rsb:script method=\"POST\"><rsb:push/></rsb:script>\n"
		+ "</rsb:script>";

	private static final String LOOKUP = "<rsb:script" + NS + "><rsb:info title=\"Lookup\"><attr name=\"Code\"/></rsb:info>"
		+ "<rsb:script method=\"GET\"/></rsb:script>";

	private static final String TOTAL = "<rsb:script" + NS + ">\n"
		+ "<rsb:info title=\"Get Total\" desc=\"Adds up\">\n"
		+ "  <input name=\"Amount\" xs:type=\"int\" required=\"true\" values=\"1,2,3\"/>\n"
		+ "  <output name=\"Total\" xs:type=\"int\"/>\n"
		+ "</rsb:info>\n"
		+ "<rsb:script method=\"GET\"><rsb:set attr=\"out.Total\" value=\"6\"/><rsb:push item=\"out\"/></rsb:script>\n"
		+ "</rsb:script>";

	@Test
	void tablesAndTheirColumnsComeFromTheInfoRunOfEachRsdScript() throws Exception {
		ScriptDataAccess access = access("Orders.rsd", ORDERS, "Lookup.rsd", LOOKUP, "notes.txt", "x");

		TableInfo[] tables = access.getTables(null, null, null, null);
		assertEquals(2, tables.length);
		assertEquals("Lookup", tables[0].getTableName());
		assertEquals("VIEW", tables[0].getTableType());
		assertEquals("Orders", tables[1].getTableName());
		assertEquals("TABLE", tables[1].getTableType());

		ColumnInfo[] columns = access.getColumns(null, null, "Orders", null);
		assertEquals(3, columns.length);
		assertEquals("Id", columns[0].getColumnName());
		assertEquals(Types.INTEGER, columns[0].getDataType());
		assertTrue(columns[0].getIsKey());
		assertFalse(columns[0].getIsNullable());
		assertEquals("The id", columns[0].getDescription());
		assertEquals("Name", columns[1].getColumnName());
		assertEquals(50, columns[1].getColumnSize());
		assertTrue(columns[1].getIsNullable());
		assertEquals("Since", columns[2].getColumnName());
	}

	@Test
	void anInfoRunAnswersASummaryAndOneRowPerDeclaredColumnWithoutRunningTheScript() throws Exception {
		ProcedureRunner runner = access("Orders.rsd", ORDERS).getMetaContext();
		PropertyEntry entry = runner.resolveObject("Orders.rsd");
		assertEquals(folder.resolve("Orders.rsd").toString(), entry.label);

		List<ResultRow> rows = runner.listObjectInfo(entry);
		assertEquals(4, rows.size());
		assertEquals("summary", rows.get(0).getAttribute("info:type"));
		assertEquals("Orders", rows.get(0).getAttribute("info:name"));
		assertEquals("20", rows.get(0).getAttribute("other:version"));
		assertEquals("data", rows.get(1).getAttribute("info:type"));
		assertEquals("int", rows.get(1).getAttribute("info:datatype"));
		assertEquals("true", rows.get(1).getAttribute("info:iskey"));
		assertEquals("input", rows.get(3).getAttribute("info:type"));

		assertEquals(null, runner.resolveObject("Missing.rsd"));
	}

	@Test
	void aSelectRunsTheGetScopeAndReadsThePushedRowsWithTheirFormatters() throws Exception {
		ScriptDataAccess access = access("Orders.rsd", ORDERS);
		IDataStatement statement = access.createStatement(new SQLQuery(SqlParser.ParseAll("SELECT * FROM Orders", null)[0], 1));
		IResultSet rs = access.executeQuery(statement, new QueryParameterCollection(), 1);

		assertTrue(rs.next());
		assertEquals("1", String.valueOf(rs.getValue(0)));
		assertEquals("ANN", rs.getValue(1));
		assertTrue(rs.next());
		assertEquals("2", String.valueOf(rs.getValue(0)));
		assertEquals("bob", rs.getValue(1));
		assertFalse(rs.next());
	}

	@Test
	void anRsbScriptIsAProcedureWhoseInputsAndOutputsAreItsParameters() throws Exception {
		ScriptDataAccess access = access("GetTotal.rsb", TOTAL, "Orders.rsd", ORDERS);

		SpParameterInfo[] parameters = access.getProcedureParameters(null, null, "GetTotal");
		assertEquals(2, parameters.length);
		assertEquals("Amount", parameters[0].getParameterName());
		assertTrue(parameters[0].getIsRequired());
		assertEquals("1,2,3", parameters[0].getExtraInfo("values"));
		assertEquals("Total", parameters[1].getParameterName());
		assertTrue(parameters[0].getParamType() != parameters[1].getParamType());
	}

	@Test
	void aProcedureAskedForByNameUnderTheInputCatalogAndSchemaIsTheOnlyOneListed() throws Exception {
		ScriptDataAccess access = access("GetTotal.rsb", TOTAL, "Calc.rsb", TOTAL.replace("Get Total", "Calc"));
		((ConnectionContext) access.getConnection()).setConnectionProperty("UseInputCatAndScheInProcedures", "true");

		SpInfo[] procedures = access.getProcedures("Cat", "Sch", "GetTotal");
		assertEquals(1, procedures.length);
		assertEquals("GetTotal", procedures[0].getProcedureName());
		assertEquals("Sch", procedures[0].getSchemaName());
	}

	@Test
	void pagesFollowTheRowsAtNextTokenOfEachPagesLastRow() throws Exception {
		String pages = "<rsb:script" + NS + "><rsb:info title=\"Pages\"><attr name=\"N\"/></rsb:info>\n"
			+ "<rsb:script method=\"GET\">\n"
			+ "<rsb:check attr=\"_input.rows@next\">\n"
			+ "  <rsb:set attr=\"out.N\" value=\"[_input.rows@next]\"/><rsb:push item=\"out\"/>\n"
			+ "<rsb:else>\n"
			+ "  <rsb:set attr=\"out.N\" value=\"1\"/><rsb:push item=\"out\"/>\n"
			+ "  <rsb:set attr=\"out.N\" value=\"2\"/><rsb:set attr=\"out.rows@next\" value=\"3\"/><rsb:push item=\"out\"/>\n"
			+ "</rsb:else></rsb:check>\n"
			+ "</rsb:script></rsb:script>";
		ScriptDataAccess access = access("Pages.rsd", pages);
		IDataStatement statement = access.createStatement(new SQLQuery(SqlParser.ParseAll("SELECT N FROM Pages", null)[0], 1));
		IResultSet rs = access.executeQuery(statement, new QueryParameterCollection(), 1);
		final List<Object> pagesSeen = new java.util.ArrayList<Object>();
		rs.addNextPageWatcher(new cdata.sql.INextPageWatcher() {
			public void onNextPage(Object page) { pagesSeen.add(page); }
			public void onPageEnd(cdata.sql.PageInfo info) { }
		});

		StringBuilder values = new StringBuilder();
		while (rs.next()) {
			values.append(rs.getValue(0));
		}
		assertEquals("123", values.toString());
		assertEquals(1, pagesSeen.size());
	}

	@Test
	void aProcedureRunsItsKeywordsOnItsInputsAndCallsAnotherScript() throws Exception {
		String calc = "<rsb:script" + NS + "><rsb:info title=\"Calc\"><input name=\"Op\"/><input name=\"N\"/>"
			+ "<output name=\"Result\"/><output name=\"Error\"/></rsb:info>\n"
			+ "<rsb:script method=\"GET\">\n"
			+ "<rsb:select value=\"[_input.Op]\">\n"
			+ "  <rsb:case value=\"twice\"><rsb:set attr=\"out.Result\" value=\"[_input.N][_input.N]\"/></rsb:case>\n"
			+ "  <rsb:case value=\"h*\" match=\"glob\"><rsb:call op=\"" + folder.resolve("Helper.rsb") + "\" item=\"_input\"><rsb:set attr=\"out.Result\" value=\"[Greeting]\"/></rsb:call></rsb:case>\n"
			+ "  <rsb:default><rsb:try><rsb:throw code=\"bad_op\" desc=\"No [_input.Op]\"/>"
			+ "<rsb:catch code=\"bad_op\"><rsb:set attr=\"out.Error\" value=\"[rsb:code]: [rsb:message]\"/></rsb:catch></rsb:try></rsb:default>\n"
			+ "</rsb:select>\n"
			+ "<rsb:push item=\"out\"/>\n"
			+ "</rsb:script></rsb:script>";
		String helper = "<rsb:script" + NS + "><rsb:set attr=\"Greeting\" value=\"hi [_input.N]\"/><rsb:push/></rsb:script>";
		ScriptDataAccess access = access("Calc.rsb", calc, "Helper.rsb", helper);

		assertEquals("77", exec(access, "EXEC Calc @Op = 'twice', @N = '7'", "Result"));
		assertEquals("hi 7", exec(access, "EXEC Calc @Op = 'hello', @N = '7'", "Result"));
		assertEquals("bad_op: No sub", exec(access, "EXEC Calc @Op = 'sub', @N = '7'", "Error"));
	}

	private static String exec(ScriptDataAccess access, String sql, String column) throws Exception {
		IDataStatement statement = access.createStatement(new SQLQuery(SqlParser.ParseAll(sql, null)[0], 1));
		IResultSet rs = access.executeQuery(statement, new QueryParameterCollection(), 1);
		assertTrue(rs.next());
		for (int i = 0; i < rs.getColumnCount(); i++) {
			if (column.equalsIgnoreCase(rs.getMetadata()[i].getColumnName())) {
				return String.valueOf(rs.getValue(i));
			}
		}
		return "no column " + column;
	}

	@Test
	void aProcedureMapsTestsAndEnumeratesItsItems() throws Exception {
		String tags = "<rsb:script" + NS + "><rsb:info title=\"Tags\"><input name=\"Tags\"/><input name=\"Code\"/>"
			+ "<output name=\"Out\"/></rsb:info>\n"
			+ "<rsb:script method=\"GET\">\n"
			+ "<rsb:set attr=\"src.tag#1\" value=\"a\"/><rsb:set attr=\"src.tag#2\" value=\"b\"/><rsb:set attr=\"src.tag#3\" value=\"c\"/>\n"
			+ "<rsb:map from=\"src\" to=\"dst\" map=\"label = tag\"/>\n"
			+ "<rsb:set attr=\"out.Out\" value=\"\"/>\n"
			+ "<rsb:enum item=\"dst\" attr=\"label\">"
			+ "<rsb:first><rsb:set attr=\"out.Out\" value=\"[out.Out](\"/></rsb:first>"
			+ "<rsb:set attr=\"out.Out\" value=\"[out.Out][_value]\"/>"
			+ "<rsb:last><rsb:set attr=\"out.Out\" value=\"[out.Out])\"/></rsb:last>"
			+ "</rsb:enum>\n"
			+ "<rsb:match pattern=\"^A.1+.$\" type=\"regex\" value=\"[_input.Code]\">"
			+ "<rsb:set attr=\"out.Out\" value=\"[out.Out] code\"/></rsb:match>\n"
			+ "<rsb:equals attr=\"_input.Code\" value=\"ab12\" case=\"ignore\"><rsb:set attr=\"out.Out\" value=\"[out.Out] ab\"/></rsb:equals>\n"
			+ "<rsb:notequals attr=\"_input.Code\" value=\"AB12\"><rsb:set attr=\"out.Out\" value=\"[out.Out] not\"/></rsb:notequals>\n"
			+ "<rsb:exists attr=\"_input.Missing\"><rsb:set attr=\"out.Out\" value=\"[out.Out] missing\"/></rsb:exists>\n"
			+ "<rsb:push item=\"out\"/>\n"
			+ "</rsb:script></rsb:script>";
		ScriptDataAccess access = access("Tags.rsb", tags);

		assertEquals("(abc) code ab", exec(access, "EXEC Tags @Code = 'AB12'", "Out"));
		assertEquals("(abc) not", exec(access, "EXEC Tags @Code = 'x1'", "Out"));
	}
}
