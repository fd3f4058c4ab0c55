package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.ColumnInfo;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A logged-in session's commands as RequestExecutor runs them through PacketRouter: the session
 * context is the one the login builds, over a server built as the daemon's initProtocol builds
 * it, never started.
 */
class PacketRouterTest {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private MySqlRemotingServer server;
	private SessionConnectionContext session;
	private RequestExecutor executor;

	@BeforeEach
	void logIn() throws Exception {
		server = (MySqlRemotingServer) new ProtocolFactory().createProtocol("MySQL", "MYSQL", null);
		server.addPrincipal("admin", "secret");
		ProviderSettings options = new ProviderSettings();
		options.globalSettings = server.getSettings().getSettings();
		options.localSettings = new ConfigKeys(null);
		options.localSettings.inheritFrom(options.globalSettings);
		options.cache = server.catalog;
		ConnectionPair pair = new ConnectionPair();
		pair.currentUser = server.getDatabaseInfo("admin").createConnection();
		RawWriter writer = new RawWriter() {
			@Override
			public void writeBytes(byte[] buffer, int offset, int length) {
				out.write(buffer, offset, length);
			}
		};
		session = new SessionConnectionContext(pair, options, "1", server, writer, null);
		session.setCatalog(server.catalog);
		TraceLogger2 log = new TraceLogger2() {
			@Override
			public void log(int level, String message, String detail, Object... args) {
			}

			@Override
			public void logBytes(int level, String message, String detail, byte[] data, int offset, int length) {
			}
		};
		executor = new RequestExecutor(server, "1", log, null);
		executor.dbHandle = session;
	}

	/** Runs one client command as the logged-in session does; returns the packets: sequence id, then payload. */
	private List<byte[]> run(int sequence, int command, String argument) throws Exception {
		byte[] text = argument.getBytes(StandardCharsets.UTF_8);
		byte[] packet = new byte[5 + text.length];
		packet[0] = (byte) (text.length + 1);
		packet[3] = (byte) sequence;
		packet[4] = (byte) command;
		System.arraycopy(text, 0, packet, 5, text.length);
		Request2 request = Request2.parse(packet, session.getCharset());
		out.reset();
		executor.executeQuery(request).advance();
		byte[] all = out.toByteArray();
		List<byte[]> packets = new ArrayList<>();
		for (int at = 0; at < all.length;) {
			int length = (all[at] & 0xFF) | (all[at + 1] & 0xFF) << 8 | (all[at + 2] & 0xFF) << 16;
			byte[] p = new byte[length + 1];
			p[0] = all[at + 3];
			System.arraycopy(all, at + 4, p, 1, length);
			packets.add(p);
			at += 4 + length;
		}
		return packets;
	}

	private static void assertError(int sequence, int code, String state, byte[] packet) {
		assertEquals(sequence, packet[0] & 0xFF);
		assertEquals(0xFF, packet[1] & 0xFF);
		assertEquals(code, (packet[2] & 0xFF) | (packet[3] & 0xFF) << 8);
		assertEquals("#" + state, new String(packet, 4, 6, StandardCharsets.US_ASCII));
	}

	/** The text values of the rows of one result set: the packets between its two EOFs. */
	private static List<String> rows(List<byte[]> packets) {
		List<String> rows = new ArrayList<>();
		int eofs = 0;
		for (byte[] p : packets) {
			if ((p[1] & 0xFF) == 0xFE && p.length == 6) {
				eofs++;
			} else if (eofs == 1) {
				StringBuilder row = new StringBuilder();
				for (int at = 1; at < p.length;) {
					int length = p[at++] & 0xFF;
					row.append(row.length() > 0 ? "=" : "").append(new String(p, at, length, StandardCharsets.UTF_8));
					at += length;
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	@Test
	void repliesNumberOnFromTheClientsSequenceAndUnknownCommandsAnswerAnError() throws Exception {
		List<byte[]> ping = run(254, 14, "");
		assertEquals(1, ping.size());
		assertArrayEquals(new byte[] { (byte) 255, 0, 0, 0, 2, 0, 0, 0 }, ping.get(0));
		assertEquals(0, run(255, 14, "").get(0)[0]);

		assertError(1, 2001, "42000", run(0, 5, "").get(0));
		assertError(1, 2001, "42000", run(0, 0x7F, "").get(0));

		assertError(1, 1049, "42000", run(0, 2, "nosuch").get(0));
		assertNull(session.getSession().currentDatabase);
		assertEquals(0, run(0, 2, "mysql").get(0)[1]);
		assertEquals("mysql", session.getDetails());
	}

	@Test
	void setChangesTheSessionsVariablesOnlyAndRefusesUnknownOnes() throws Exception {
		assertEquals(0, run(0, 3, "SET NAMES latin1").get(0)[1]);
		assertEquals(8, session.getCharsetId());
		assertEquals(List.of("character_set_client=latin1", "character_set_connection=latin1", "character_set_results=latin1"),
				rows(run(0, 3, "SHOW VARIABLES LIKE 'character_set%'")));
		assertEquals(List.of(), rows(run(0, 3, "SHOW GLOBAL VARIABLES LIKE 'character_set%'")));

		run(0, 3, "SET CHARACTER SET latin1");
		assertEquals("utf8", session.getSettings().localSettings.getValue(ConfigKeys.CHARSET_RESULTS));

		byte[] refused = run(0, 3, "SET no_such_variable = 1").get(0);
		assertError(1, 1003, "HY000", refused);
		assertTrue(new String(refused, StandardCharsets.UTF_8).contains("no_such_variable"));
	}

	@Test
	void eachStatementOfAQueryAnswersInTurnAndAllButTheLastSayMoreResultsFollow() throws Exception {
		List<byte[]> replies = run(0, 3, "USE mysql; SELECT DATABASE(); USE nosuch");
		assertEquals(7, replies.size());
		byte[] ok = replies.get(0);
		assertEquals(1, ok[0]);
		assertEquals(0, ok[1]);
		assertEquals(MessageCodec2.SERVER_STATUS_AUTOCOMMIT | MessageCodec2.SERVER_MORE_RESULTS_EXISTS, ok[4] & 0xFF);
		assertEquals("Database Changed.", new String(ok, 8, ok.length - 8, StandardCharsets.UTF_8));
		assertEquals(List.of("mysql"), rows(replies.subList(1, 6)));
		assertArrayEquals(new byte[] { 6, (byte) 0xFE, 0, 0, MessageCodec2.SERVER_MORE_RESULTS_EXISTS, 0 }, replies.get(5));
		assertError(7, 1049, "42000", replies.get(6));
		assertEquals("mysql", session.getDetails());
	}

	@Test
	void aUserWithoutThePrivilegeIsDeniedBeforeTheStatementRuns() throws Exception {
		server.addPrincipal("bob", "secret");
		session.getSession().currentUser = server.getDatabaseInfo("bob").createConnection();
		List<byte[]> denied = run(0, 3, "SET NAMES latin1");
		assertEquals(1, denied.size());
		assertError(1, 1045, "28000", denied.get(0));
		assertNull(session.getSettings().localSettings.getValue(ConfigKeys.CHARSET));
	}

	@Test
	void fieldListSizesTextColumnsInTheSessionsCharacterSet() throws Exception {
		DataAccessFactory connection = new DataAccessFactory("");
		connection.setDataAccess(new NullDataAccess() {
			@Override
			public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) {
				return new ColumnInfo[] { new ColumnInfo("name", Types.VARCHAR, 20) };
			}
		});
		DatabaseDefinition sales = new DatabaseDefinition("sales", "MySQL", "");
		sales.setProvider(new ConnectionMetadataAdapter(connection, "MySQL", ""));
		sales.grant("admin", MySqlPrivilege.Select_priv);
		server.catalog.addItem(sales);
		run(0, 2, "sales");
		run(0, 3, "SET NAMES latin1");

		List<byte[]> fields = run(0, 4, "items\0");
		assertEquals(2, fields.size());
		byte[] name = fields.get(0);
		int at = name.length - 13;
		assertEquals(8, (name[at] & 0xFF) | (name[at + 1] & 0xFF) << 8);
		assertEquals(20, (name[at + 2] & 0xFF) | (name[at + 3] & 0xFF) << 8);
	}
}
