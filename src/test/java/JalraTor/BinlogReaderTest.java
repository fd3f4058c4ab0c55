package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BinlogReaderTest {

	private final ByteArrayOutputStream file = new ByteArrayOutputStream();
	private long rotateStart;

	private static void le(ByteArrayOutputStream out, long value, int count) {
		for (int i = 0; i < count; i++) {
			out.write((int) (value >> (8 * i)) & 0xff);
		}
	}

	private static void be(ByteArrayOutputStream out, long value, int count) {
		for (int i = count - 1; i >= 0; i--) {
			out.write((int) (value >> (8 * i)) & 0xff);
		}
	}

	/** Appends an event with a CRC32-sized tail, as a server with checksums on writes it. */
	private void event(int type, ByteArrayOutputStream body) {
		int size = 19 + body.size() + 4;
		long logPos = file.size() + size;
		le(file, 1700000000L, 4);
		file.write(type);
		le(file, 1, 4);
		le(file, size, 4);
		le(file, logPos, 4);
		le(file, 0, 2);
		file.write(body.toByteArray(), 0, body.size());
		le(file, 0, 4);
	}

	private byte[] buildFile() {
		file.write(0xfe);
		file.write('b');
		file.write('i');
		file.write('n');

		ByteArrayOutputStream fde = new ByteArrayOutputStream();
		le(fde, 4, 2);
		byte[] version = new byte[50];
		System.arraycopy("8.0.30".getBytes(StandardCharsets.US_ASCII), 0, version, 0, 6);
		fde.write(version, 0, 50);
		le(fde, 0, 4);
		fde.write(19);
		for (int i = 1; i <= 40; i++) {
			fde.write(i == 19 ? 8 : 0);
		}
		fde.write(1);
		event(15, fde);

		ByteArrayOutputStream map = new ByteArrayOutputStream();
		le(map, 77, 6);
		le(map, 0, 2);
		map.write(2);
		map.write('d');
		map.write('b');
		map.write(0);
		map.write(1);
		map.write('t');
		map.write(0);
		map.write(4);
		map.write(3);
		map.write(15);
		map.write(18);
		map.write(246);
		map.write(5);
		le(map, 100, 2);
		map.write(3);
		map.write(10);
		map.write(2);
		map.write(0x0f);
		event(19, map);

		long yearMonth = 2024 * 13 + 3;
		long datetime = (yearMonth << 22) | (5L << 17) | (10L << 12) | (20L << 6) | 30L;
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		le(rows, 77, 6);
		le(rows, 0, 2);
		le(rows, 2, 2);
		rows.write(4);
		rows.write(0x0f);
		rows.write(0x00);
		le(rows, -5, 4);
		rows.write(2);
		rows.write('a');
		rows.write('b');
		be(rows, datetime + 0x8000000000L, 5);
		be(rows, 1230, 2);
		rows.write(new byte[] { 0x7f, (byte) 0xff, (byte) 0xfb, 0x2d, (byte) 0xc7 }, 0, 5);
		rows.write(0x02);
		le(rows, 7, 4);
		be(rows, datetime + 0x8000000000L, 5);
		be(rows, 0, 2);
		rows.write(new byte[] { (byte) 0x80, 0x00, 0x00, 0x01, 0x05 }, 0, 5);
		event(30, rows);

		rotateStart = file.size();
		ByteArrayOutputStream rotate = new ByteArrayOutputStream();
		le(rotate, 4, 8);
		byte[] next = "mysql-bin.000002".getBytes(StandardCharsets.US_ASCII);
		rotate.write(next, 0, next.length);
		event(4, rotate);
		return file.toByteArray();
	}

	@Test
	void readsTableMapRowsAndRotate() throws Exception {
		BinlogReader reader = new BinlogReader();
		reader.open(new ByteArrayInputStream(buildFile()), -1);
		reader.setEnabled(true);

		assertEquals(15, reader.readEvent().eventType);
		assertTrue(reader.readEvent() instanceof TableMapEvent);
		RowsEvent rows = (RowsEvent) reader.readEvent();
		TableMapEvent table = reader.getTableMap(rows.tableId);
		assertEquals("db", table.Name);
		assertEquals("t", table.Label);
		assertEquals(rotateStart, reader.getPosition());

		reader.acceptEvent();
		assertEquals(30, rows.eventType);
		assertEquals(2, rows.rows.size());
		Object[] first = rows.rows.get(0);
		assertEquals(-5, first[0]);
		assertArrayEquals("ab".getBytes(StandardCharsets.US_ASCII), (byte[]) first[1]);
		DateTimeParts dt = (DateTimeParts) first[2];
		assertEquals(2024, dt.year);
		assertEquals(3, dt.month);
		assertEquals(5, dt.day);
		assertEquals(10, dt.hour);
		assertEquals(20, dt.minute);
		assertEquals(30, dt.second);
		assertEquals(123, dt.fraction);
		assertEquals(new BigDecimal("-1234.56"), first[3]);
		Object[] second = rows.rows.get(1);
		assertEquals(7, second[0]);
		assertNull(second[1]);
		assertEquals(new BigDecimal("1.05"), second[3]);

		RotateEvent rotate = (RotateEvent) reader.readEvent();
		assertEquals("mysql-bin.000002", rotate.label);
		assertNull(reader.readEvent());
		reader.close();
	}

	@Test
	void startPositionPassesOverEarlierEventsButKeepsTheirTableMaps() throws Exception {
		byte[] data = buildFile();
		BinlogReader reader = new BinlogReader();
		reader.open(new ByteArrayInputStream(data), rotateStart);

		BinlogEvent event = reader.readEvent();
		assertTrue(event instanceof RotateEvent);
		assertEquals("t", reader.getTableMap(77).Label);
		assertNull(reader.readEvent());
	}

	@Test
	void rejectsWhatIsNotABinlog() throws Exception {
		BinlogReader reader = new BinlogReader();
		ConnectorException e = assertThrows(ConnectorException.class,
				() -> reader.open(new ByteArrayInputStream(new byte[] { 'P', 'K', 3, 4 }), -1));
		assertEquals(ErrorMessages4.NOT_BINLOG_FILE, e.getMessage());
	}
}
