package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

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
		int port = freePort();
		RemotingDaemonService service = open(port);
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

	/**
	 * The MariaDB JDBC client sends the parameter types with every execute, so this client speaks
	 * the protocol itself, as the C client does: it logs in with mysql_native_password, prepares a
	 * statement, executes it with the types and then again without them.
	 */
	@Test
	void aPreparedStatementExecutedAgainWithoutItsParameterTypesReadsItsValueByTheTypesSentBefore() throws Exception {
		int port = freePort();
		RemotingDaemonService service = open(port);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			byte[] handshake = readPacket(in);
			int at = 1;
			while (handshake[at] != 0) {
				at++;
			}
			at += 5;
			byte[] scramble = new byte[20];
			System.arraycopy(handshake, at, scramble, 0, 8);
			System.arraycopy(handshake, at + 27, scramble, 8, 12);
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			byte[] stage1 = sha1.digest("p".getBytes(StandardCharsets.UTF_8));
			byte[] stage2 = sha1.digest(stage1);
			sha1.update(scramble);
			byte[] mask = sha1.digest(stage2);
			ByteArrayOutputStream login = new ByteArrayOutputStream();
			// CONNECT_WITH_DB, PROTOCOL_41, SECURE_CONNECTION and PLUGIN_AUTH, no packet limit, utf8
			login.write(new byte[] { 0x08, (byte) 0x82, 0x08, 0, 0, 0, 0, 0, 33 });
			login.write(new byte[23]);
			login.write("u\0".getBytes(StandardCharsets.UTF_8));
			login.write(20);
			for (int i = 0; i < 20; i++) {
				login.write(stage1[i] ^ mask[i]);
			}
			login.write("shop\0mysql_native_password\0".getBytes(StandardCharsets.UTF_8));
			writePacket(out, 1, login.toByteArray());
			assertEquals(0, readPacket(in)[0]);

			writePacket(out, 0, ("\u0016SELECT Name FROM Orders WHERE Id = @1").getBytes(StandardCharsets.UTF_8));
			byte[] prepared = readPacket(in);
			assertEquals(0, prepared[0], new String(prepared, StandardCharsets.UTF_8));
			for (int i = 0; i < 4; i++) {
				readPacket(in);
			}
			byte[] id = Arrays.copyOfRange(prepared, 1, 5);
			assertTrue(execute(in, out, id, new byte[] { 1, 3, 0, 2, 0, 0, 0 }).contains("bob"));
			assertTrue(execute(in, out, id, new byte[] { 0, 2, 0, 0, 0 }).contains("bob"));
		} finally {
			service.close();
		}
	}

	/**
	 * Runs COM_STMT_EXECUTE with one parameter, not null, and the given new-params flag, types and
	 * value; returns the text of the result's packets.
	 */
	private static String execute(InputStream in, OutputStream out, byte[] id, byte[] parameters) throws Exception {
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		command.write(0x17);
		command.write(id);
		command.write(new byte[] { 0, 1, 0, 0, 0, 0 });
		command.write(parameters);
		writePacket(out, 0, command.toByteArray());
		StringBuilder result = new StringBuilder();
		int eofs = 0;
		while (eofs < 2) {
			byte[] packet = readPacket(in);
			if ((packet[0] & 0xFF) == 0xFF) {
				return new String(packet, StandardCharsets.UTF_8);
			}
			eofs += (packet[0] & 0xFF) == 0xFE && packet.length < 9 ? 1 : 0;
			result.append(new String(packet, StandardCharsets.UTF_8));
		}
		return result.toString();
	}

	private static byte[] readPacket(InputStream in) throws Exception {
		byte[] header = in.readNBytes(4);
		return in.readNBytes((header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16);
	}

	private static void writePacket(OutputStream out, int sequence, byte[] payload) throws Exception {
		out.write(new byte[] { (byte) payload.length, (byte) (payload.length >>> 8), (byte) (payload.length >>> 16), (byte) sequence });
		out.write(payload);
		out.flush();
	}

	private RemotingDaemonService open(int port) throws Exception {
		Files.write(folder.resolve("Orders.rsd"), ORDERS.getBytes(StandardCharsets.UTF_8));
		RemotingDaemonService service = new RemotingDaemonService();
		service.configure(new String[] { "-port", "" + port, "-user", "u", "-password", "p", "-database", "shop",
				"-connection", "Location=" + folder });
		SessionHandler server = (SessionHandler) field("connection").get(service);
		server.setLogger((TraceLogger2) field("logger").get(service));
		server.openSession();
		return service;
	}

	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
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
