package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.IResultSet;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Queries as the connection-string builder's Data Model tab runs them: on the connection that the
 * pool gives MetadataConnection after its licence check, over a folder of .rsd scripts. The
 * script's GET pushes every row whatever the query asks, so the engine does the rest.
 */
class ScriptQueryEngineTest {

	private static final String ORDERS = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">\n"
		+ "<rsb:info title=\"Orders\">\n"
		+ "  <attr name=\"Id\" xs:type=\"int\" key=\"true\"/>\n"
		+ "  <attr name=\"Name\" xs:type=\"string\"/>\n"
		+ "  <attr name=\"Amount\" xs:type=\"int\"/>\n"
		+ "</rsb:info>\n"
		+ "<rsb:script method=\"GET\">\n"
		+ "  <rsb:set attr=\"out.Id\" value=\"1\"/><rsb:set attr=\"out.Name\" value=\"ann\"/><rsb:set attr=\"out.Amount\" value=\"5\"/>\n"
		+ "  <rsb:push item=\"out\"/>\n"
		+ "  <rsb:set attr=\"out.Id\" value=\"2\"/><rsb:set attr=\"out.Name\" value=\"bob\"/><rsb:set attr=\"out.Amount\" value=\"7\"/>\n"
		+ "  <rsb:push item=\"out\"/>\n"
		+ "  <rsb:set attr=\"out.Id\" value=\"3\"/><rsb:set attr=\"out.Name\" value=\"ann\"/><rsb:set attr=\"out.Amount\" value=\"1\"/>\n"
		+ "  <rsb:push item=\"out\"/>\n"
		+ "</rsb:script>\n"
		+ "</rsb:script>";

	private static final String PEOPLE = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">\n"
		+ "<rsb:info title=\"People\">\n"
		+ "  <attr name=\"Name\" xs:type=\"string\" key=\"true\"/>\n"
		+ "  <attr name=\"City\" xs:type=\"string\"/>\n"
		+ "</rsb:info>\n"
		+ "<rsb:script method=\"GET\">\n"
		+ "  <rsb:set attr=\"out.Name\" value=\"ann\"/><rsb:set attr=\"out.City\" value=\"Oslo\"/><rsb:push item=\"out\"/>\n"
		+ "  <rsb:set attr=\"out.Name\" value=\"bob\"/><rsb:set attr=\"out.City\" value=\"Rome\"/><rsb:push item=\"out\"/>\n"
		+ "</rsb:script>\n"
		+ "</rsb:script>";

	@TempDir
	Path folder;

	private ConnectionContext connection;
	private final MetadataConnection metadata = new MetadataConnection();

	@BeforeEach
	void open() throws Exception {
		Files.write(folder.resolve("Orders.rsd"), ORDERS.getBytes(StandardCharsets.UTF_8));
		connection = (ConnectionContext) ConnectionPoolManager.getInstance().openConnection("JDBC", "Location=" + folder, null, null, new UrlSender());
		if (!connection.isOpen()) {
			connection.connect();
		}
		Field field = MetadataConnection.class.getDeclaredField("connection");
		field.setAccessible(true);
		field.set(metadata, connection);
	}

	@AfterEach
	void close() throws Exception {
		connection.disconnect();
	}

	/** The rows, at most ten, of a query that MetadataConnection.executeQuery runs. */
	private String rows(String sql) throws Exception {
		IResultSet rs = metadata.executeQuery(sql);
		StringBuilder rows = new StringBuilder();
		for (int n = 0; n < 10 && rs.next(); n++) {
			for (int i = 0; i < rs.getColumnCount(); i++) {
				rows.append(i == 0 ? "" : " ").append(rs.getValue(i));
			}
			rows.append(';');
		}
		return rows.toString();
	}

	/** The query as the Data Model tab's preview wraps it with its row limit. */
	private String preview(String sql) throws Exception {
		return rows("SELECT * FROM (" + sql + ") AS q LIMIT 100");
	}

	@Test
	void theWhereClauseFiltersTheRowsThatTheScriptReturnsWhole() throws Exception {
		assertEquals("1;3;", rows("SELECT Id FROM Orders WHERE Name = 'ann'"));
		assertEquals("1;2;", rows("SELECT Id FROM Orders WHERE Amount > 4"));
		assertEquals("3;", rows("SELECT Id FROM Orders WHERE NOT Amount > 4"));
		assertEquals("1;", rows("SELECT Id FROM Orders WHERE Name = 'ann' AND Amount > 2"));
		assertEquals("1;2;", rows("SELECT Id FROM Orders WHERE Amount * 2 > 9"));
		assertEquals("2;", rows("SELECT Id FROM Orders WHERE Name NOT LIKE 'a%'"));
		assertEquals("1;3;", preview("SELECT Id FROM Orders WHERE Name = 'ann'"));
		assertTrue(assertThrows(Exception.class, () -> rows("SELECT Nope FROM Orders")).getMessage().contains("'Nope'"));
	}

	@Test
	void orderByKeepsEveryRowInItsKeyOrderAndLimitCutsThem() throws Exception {
		assertEquals("ann;ann;bob;", rows("SELECT Name FROM Orders ORDER BY Amount"));
		assertEquals("3;1;2;", rows("SELECT Id FROM Orders ORDER BY Name, Id DESC"));
		assertEquals("2;1;3;", rows("SELECT Id FROM Orders ORDER BY Amount * -1"));
		assertEquals("1;2;", rows("SELECT Id FROM Orders LIMIT 2"));
		assertEquals("1;", rows("SELECT Id FROM Orders ORDER BY Amount LIMIT 1 OFFSET 1"));
		assertEquals("bob 7;ann 6;", rows("SELECT Name, SUM(Amount) AS s FROM Orders GROUP BY Name ORDER BY Name DESC"));
		assertEquals("bob;ann;ann;", rows("SELECT Name AS n FROM Orders ORDER BY n DESC"));
		assertEquals("bob;ann;ann;", preview("SELECT Name FROM Orders ORDER BY Amount DESC"));
	}

	@Test
	void distinctDropsRepeatedRowsAndExpressionsAreComputed() throws Exception {
		assertEquals("ann;bob;", rows("SELECT DISTINCT Name FROM Orders"));
		assertEquals("1;", rows("SELECT DISTINCT Amount % 2 AS r FROM Orders"));
		assertEquals("bob;ann;", rows("SELECT DISTINCT Name AS n FROM Orders ORDER BY n DESC"));
		assertEquals("ann;bob;", rows("SELECT Name FROM Orders UNION SELECT Name FROM Orders"));
		assertEquals("1 10;2 14;3 2;", rows("SELECT Id, Amount * 2 AS dbl FROM Orders"));
		assertEquals("1 ANN 3 1 2 5 a;2 BOB 3 1 1 7 b;",
			rows("SELECT Id, UPPER(Name), LEN(Name), ABS(Amount - 6), MOD(Amount, 3), GREATEST(Amount, 4), SUBSTRING(Name, 0, 2) FROM Orders LIMIT 2"));
		assertEquals("ann;bob;", preview("SELECT DISTINCT Name FROM Orders"));
		assertEquals("1 10;2 14;3 2;", preview("SELECT Id, Amount * 2 AS dbl FROM Orders"));
	}

	@Test
	void truncCutsADoubleAtTheDigitsItIsWrittenWith() throws Exception {
		assertEquals("0.5;0.7;0.1;", rows("SELECT TRUNC(CAST(Amount AS DOUBLE) / 10, 1) FROM Orders"));
	}

	@Test
	void aggregatesAreComputedOverTheWholeTableOrEachGroup() throws Exception {
		assertEquals("3;", rows("SELECT COUNT(*) FROM Orders"));
		assertEquals("7;", rows("SELECT MAX(Amount) FROM Orders"));
		assertEquals("ann 6;bob 7;", rows("SELECT Name, SUM(Amount) FROM Orders GROUP BY Name"));
		assertEquals("ann 2;", rows("SELECT Name, COUNT(*) AS n FROM Orders GROUP BY Name HAVING COUNT(*) > 1"));
		assertEquals("0 1;1 2;", rows("SELECT Id % 2, COUNT(*) FROM Orders GROUP BY Id % 2"));
		assertEquals("ann;", rows("SELECT Name FROM Orders GROUP BY Name HAVING MAX(Amount) - MIN(Amount) > 3"));
		assertEquals("2 3;", rows("SELECT COUNT(DISTINCT Name) AS d, COUNT(Name) AS n FROM Orders"));
		assertEquals("1 1;2 1;3 1;", rows("SELECT Id, COUNT(DISTINCT Name) FROM Orders GROUP BY Id"));
		assertEquals("13 6;", rows("SELECT SUM(Amount), SUM(Id) FROM Orders"));
		assertEquals("c1", metadata.executeQuery("SELECT COUNT(Name) AS n, COUNT(Id) FROM Orders").getMetadata()[1].getColumnAlias());
		assertEquals("ann 6;bob 7;", preview("SELECT Name, SUM(Amount) FROM Orders GROUP BY Name"));
	}

	@Test
	void tableAliasesQualifyColumnsAndALeftJoinKeepsTheUnmatchedRows() throws Exception {
		Files.write(folder.resolve("People.rsd"), PEOPLE.getBytes(StandardCharsets.UTF_8));
		assertEquals("2;1;", rows("SELECT o.Id FROM Orders o WHERE o.Amount > 4 ORDER BY o.Name DESC"));
		assertEquals("1 Oslo;2 Rome;3 Oslo;", preview("SELECT o.Id, p.City FROM Orders o JOIN People p ON o.Name = p.Name"));
		assertEquals("1 null;2 Rome;3 null;", rows("SELECT o.Id, p.City FROM Orders o LEFT JOIN People p ON o.Name = p.Name AND p.City = 'Rome' ORDER BY o.Id"));
	}
}
