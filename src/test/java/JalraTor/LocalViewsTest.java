package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.IResultSet;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Data Model tab's Create View on a connection to a folder of scripts: MetadataConnection
 * checks the licence, then opens the pool's connection, which a test opens itself.
 */
class LocalViewsTest {

	@TempDir
	Path folder;

	private MetadataConnection open() throws Exception {
		ConnectionContext connection = (ConnectionContext) ConnectionPoolManager.getInstance()
			.openConnection("JDBC", "Location=" + folder, null, null, new UrlSender());
		if (!connection.isOpen()) {
			connection.connect();
		}
		MetadataConnection metadata = new MetadataConnection();
		Field field = MetadataConnection.class.getDeclaredField("connection");
		field.setAccessible(true);
		field.set(metadata, connection);
		return metadata;
	}

	@Test
	void aCreatedViewIsStoredListedDescribedAndSeenByANewConnection() throws Exception {
		Files.write(folder.resolve("Orders.rsd"), ("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
			+ "<rsb:info title=\"Orders\"><attr name=\"Name\" xs:type=\"string\" columnsize=\"50\"/></rsb:info>"
			+ "<rsb:script method=\"GET\"><rsb:set attr=\"out.Name\" value=\"bob\"/><rsb:push item=\"out\"/></rsb:script>"
			+ "</rsb:script>").getBytes(StandardCharsets.UTF_8));
		MetadataConnection first = open();
		first.createView("bobs", "SELECT Name FROM Orders");

		String stored = new String(Files.readAllBytes(folder.resolve("UserDefinedViews.json")), StandardCharsets.UTF_8);
		assertEquals("{\"bobs\":{\"query\":\"SELECT \\\"Name\\\" FROM \\\"Orders\\\"\"}}", stored);
		assertTrue(first.getViews().stream().anyMatch(v -> v[1].equals("UserViews") && v[2].equals("bobs")));
		assertFalse(first.getTables().stream().anyMatch(t -> t[2].equals("bobs")));
		List<String[]> columns = first.getColumns("Acme", "UserViews", "bobs");
		assertEquals(1, columns.size());
		assertEquals("Name", columns.get(0)[0]);
		IResultSet rows = first.executeQuery("SELECT * FROM bobs");
		assertTrue(rows.next());
		assertEquals("bob", rows.getValue(0));
		assertFalse(rows.next());
		first.disconnect();

		MetadataConnection second = open();
		assertNotSame(first.getConnection(), second.getConnection());
		assertTrue(second.getViews().stream().anyMatch(v -> v[2].equals("bobs")));
		Exception again = assertThrows(Exception.class, () -> second.createView("bobs", "SELECT Name FROM Orders"));
		assertEquals("CREATE LOCAL VIEW failed. The local view already exists. View: bobs", again.getMessage());
	}
}
