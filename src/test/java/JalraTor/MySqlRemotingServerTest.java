package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remoting server starts from RemotingDaemonService, whose connect runs the runtime-key check
 * before the server opens its port. Behind the check, the server is set up as main sets it up and
 * opened as open() opens it, and a MariaDB client reads the database mounted on a folder of .rsd
 * scripts.
 */
class MySqlRemotingServerTest {

	private static final String ORDERS = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
		+ "<rsb:info title=\"Orders\"><attr name=\"Id\" xs:type=\"int\" key=\"true\"/><attr name=\"Name\" xs:type=\"string\"/></rsb:info>"
		+ "<rsb:script method=\"GET\"><rsb:set attr=\"out.Id\" value=\"1\"/><rsb:set attr=\"out.Name\" value=\"ann\"/><rsb:push item=\"out\"/>"
		+ "<rsb:set attr=\"out.Id\" value=\"2\"/><rsb:set attr=\"out.Name\" value=\"bob\"/><rsb:push item=\"out\"/></rsb:script></rsb:script>";

	@TempDir
	Path folder;

	@Test
	void theServerOpensOnlyBehindTheLicenceCheck() throws Exception {
		RemotingDaemonService service = new RemotingDaemonService();
		service.configure(new String[] { "-user", "u", "-password", "p" });
		Exception refused = assertThrows(Exception.class, service::open);
		assertTrue(refused.getMessage().toLowerCase().contains("license"), refused.getMessage());
	}

	@Test
	void aClientReadsTheDatabaseThatMainMountsOnItsConnectionString() throws Exception {
		Files.write(folder.resolve("Orders.rsd"), ORDERS.getBytes(StandardCharsets.UTF_8));
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		RemotingDaemonService service = new RemotingDaemonService();
		service.configure(new String[] { "-port", "" + port, "-user", "u", "-password", "p", "-database", "shop",
				"-connection", "Location=" + folder });
		SessionHandler server = (SessionHandler) field("connection").get(service);
		server.setLogger((TraceLogger2) field("logger").get(service));
		server.openSession();
		String url = "jdbc:mariadb://127.0.0.1:" + port + "/";
		try (Connection client = DriverManager.getConnection(url + "shop?jdbcCompliantTruncation=false", "u", "p");
				Statement statement = client.createStatement()) {
			assertEquals("INFORMATION_SCHEMA mysql shop", column(statement.executeQuery("SHOW DATABASES"), 1));
			assertEquals("Orders", column(statement.executeQuery("SHOW TABLES"), 1));
			assertEquals("shop", column(statement.executeQuery("SELECT TABLE_SCHEMA, TABLE_NAME FROM information_schema.tables"), 1));
			assertEquals("Orders", column(statement.executeQuery("SELECT * FROM information_schema.tables"), 3));

			ResultSet orders = statement.executeQuery("SELECT * FROM shop.Orders");
			assertEquals("Id", orders.getMetaData().getColumnLabel(1));
			assertEquals("Name", orders.getMetaData().getColumnLabel(2));
			assertEquals("ann bob", column(orders, 2));
			assertEquals("1", column(statement.executeQuery("SELECT Id FROM shop.Orders WHERE Name = 'ann'"), 1));
			assertEquals("2", column(statement.executeQuery("SELECT COUNT(*) FROM shop.Orders"), 1));

			ResultSet one = statement.executeQuery("SELECT 1");
			assertFalse(one.getMetaData().getColumnLabel(1).isEmpty());
			assertEquals("1", column(one, 1));
			ResultSet users = statement.executeQuery("SELECT * FROM mysql.user");
			assertEquals("User", users.getMetaData().getColumnLabel(1));
			assertEquals("u", column(users, 1));
			for (String sql : new String[] { "SELECT VERSION()", "SELECT @@version" }) assertEquals(client.getMetaData().getDatabaseProductVersion(), column(statement.executeQuery(sql), 1));

			assertEquals(1045, assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "u", "wrong")).getErrorCode());
			assertEquals(1049, assertThrows(SQLException.class, () -> DriverManager.getConnection(url + "nodb", "u", "p")).getErrorCode());
		} finally {
			service.close();
		}
	}

	private static String column(ResultSet rs, int index) throws Exception {
		StringBuilder values = new StringBuilder();
		while (rs.next()) {
			values.append(values.length() > 0 ? " " : "").append(rs.getString(index));
		}
		rs.close();
		return values.toString();
	}

	private static Field field(String name) throws Exception {
		Field field = BaseConnection.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
