package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * The remoting server starts from RemotingDaemonService, whose connect runs the runtime-key check
 * before the server opens its port.
 */
class MySqlRemotingServerTest {

	@Test
	void theServerOpensOnlyBehindTheLicenceCheck() throws Exception {
		RemotingDaemonService service = new RemotingDaemonService();
		service.setProtocol("MYSQL");
		service.initProtocol();
		Exception refused = assertThrows(Exception.class, service::open);
		assertTrue(refused.getMessage().toLowerCase().contains("license"), refused.getMessage());
	}

	@Test
	void aClientLogsInAndQueriesTheServerThatOpenOpensAfterTheCheck() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		RemotingDaemonService service = new RemotingDaemonService();
		service.setProtocol("MYSQL");
		service.initProtocol();
		service.setOption("ListeningPort", port);
		service.logWithProduct("u", "p");
		service.logToAll("u");
		service.initLogger();
		SessionHandler server = (SessionHandler) field("connection").get(service);
		server.setLogger((TraceLogger2) field("logger").get(service));
		server.openSession();
		try (Connection client = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/?jdbcCompliantTruncation=false", "u", "p");
				ResultSet rs = client.createStatement().executeQuery("SELECT 1")) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
		} finally {
			service.close();
		}
	}

	private static Field field(String name) throws Exception {
		Field field = BaseConnection.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
