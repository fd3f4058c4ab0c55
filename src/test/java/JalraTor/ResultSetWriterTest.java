package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.ColumnInfo;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * A provider's result as the SQL router hands it to ResultSetWriter: columns from
 * MysqlMetadataSchema.getResultSetColumns over the result set, rows read from it as they stream.
 */
class ResultSetWriterTest {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** A session of a server whose client is still connected. */
	private SessionConnectionContext session() {
		MySqlRemotingServer server = new MySqlRemotingServer() {
			@Override
			public boolean isAllowedSession(String key) {
				return true;
			}
		};
		ProviderSettings options = new ProviderSettings();
		options.globalSettings = server.getSettings().getSettings();
		options.localSettings = new ConfigKeys(null);
		options.localSettings.inheritFrom(options.globalSettings);
		RawWriter writer = new RawWriter() {
			@Override
			public void writeBytes(byte[] buffer, int offset, int length) {
				out.write(buffer, offset, length);
			}
		};
		return new SessionConnectionContext(new ConnectionPair(), options, "1", server, writer, null);
	}

	/** Splits what was written into packets: sequence id, then payload. */
	private List<byte[]> packets() {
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

	private static byte[] row(int sequence, String... values) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(sequence);
		for (String v : values) {
			if (v == null) {
				b.write(0xFB);
			} else {
				byte[] text = v.getBytes(StandardCharsets.UTF_8);
				b.write(text.length);
				b.write(text, 0, text.length);
			}
		}
		return b.toByteArray();
	}

	private ResultSetWriter writer(SessionConnectionContext session, ListResultSet set) throws Exception {
		ColumnDescriptor5[] columns = MysqlMetadataSchema.getResultSetColumns(set, session.getCharsetId());
		return new ResultSetWriter(null, session, new ResultSetWrapper4("sales", columns, set), false);
	}

	@Test
	void providerRowsAreStreamedAndEachValueIsWrittenInTheFormOfItsColumnType() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			SessionConnectionContext session = session();
			session.getSettings().localSettings.set(ConfigKeys.PACKET_BUFFER_SIZE, "16");
			ListResultSet set = new ListResultSet(new ColumnInfo[] {
					new ColumnInfo("id", Types.INTEGER, 10),
					new ColumnInfo("active", Types.BOOLEAN, 1),
					new ColumnInfo("born", Types.DATE, 10),
					new ColumnInfo("seen", Types.TIMESTAMP, 19),
					new ColumnInfo("note", Types.VARCHAR, 64) }, DataTypeConverter.defaultInstance);
			Date seen = new Date(1709211909000L);
			set.addRow(new Object[] { 7, true, seen, seen, null });
			String longNote = "a note longer than net_buffer_length";
			set.addRow(new Object[] { 8, false, null, null, longNote });
			session.setSequence((byte) 0);
			ResultSetWriter writer = writer(session, set);
			writer.advance();

			List<byte[]> packets = packets();
			assertEquals(10, packets.size());
			assertArrayEquals(new byte[] { 1, 5 }, packets.get(0));
			assertEquals(DataTypeMapper.MYSQL_TINY, packets.get(2)[packets.get(2).length - 6] & 0xFF);
			assertEquals(DataTypeMapper.MYSQL_DATE, packets.get(3)[packets.get(3).length - 6] & 0xFF);
			byte[] note = packets.get(5);
			int at = note.length - 12;
			assertEquals(session.getCharsetId(), (note[at] & 0xFF) | (note[at + 1] & 0xFF) << 8);
			assertEquals(64 * CharsetInfo.forId(session.getCharsetId()).getMaxBytesPerChar(), (note[at + 2] & 0xFF) | (note[at + 3] & 0xFF) << 8);
			assertEquals(0xFE, packets.get(6)[1] & 0xFF);
			assertArrayEquals(row(8, "7", "1", "2024-02-29", "2024-02-29 13:05:09", null), packets.get(7));
			assertArrayEquals(row(9, "8", "0", null, null, longNote), packets.get(8));
			assertArrayEquals(new byte[] { 10, (byte) 0xFE, 0, 0, 0, 0 }, packets.get(9));
			assertEquals(2, writer.position());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void aRowThatCannotBeReadEndsTheRowsWithAnErrorBeforeTheLastEof() throws Exception {
		SessionConnectionContext session = session();
		ListResultSet set = new ListResultSet(new ColumnInfo[] {
				new ColumnInfo("id", Types.INTEGER, 10),
				new ColumnInfo("name", Types.VARCHAR, 10) }, DataTypeConverter.defaultInstance);
		set.addRow(new Object[] { 1, "one" });
		set.addRow(new Object[] { 2 });
		set.addRow(new Object[] { 3, "three" });
		session.setSequence((byte) 0);
		writer(session, set).advance();

		List<byte[]> packets = packets();
		assertEquals(8, packets.size());
		assertArrayEquals(row(5, "1", "one"), packets.get(4));
		assertArrayEquals(row(6, "2"), packets.get(5));
		byte[] error = packets.get(6);
		assertEquals(7, error[0]);
		assertEquals(0xFF, error[1] & 0xFF);
		assertEquals("#42000", new String(error, 4, 6, StandardCharsets.US_ASCII));
		assertEquals(0xFE, packets.get(7)[1] & 0xFF);
		assertEquals(8, packets.get(7)[0]);
	}
}
