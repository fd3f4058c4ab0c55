package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

class ChunkedOutputStreamTest {

	private static class Chunks implements ChannelStreams {
		final Map<Integer, ByteArrayOutputStream> data = new HashMap<>();
		final List<String> digests = new ArrayList<>();

		public OutputStream openOutputStream(int channelId, boolean compressed) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			data.put(channelId, out);
			return out;
		}

		public void write(int channelId, byte[] buf, int offset, int length) {
		}

		public void sendControl(int channelId, int arg) {
			digests.add(channelId + ":" + arg);
		}

		public boolean isIncluded(int channelId) {
			return true;
		}

		public String keyAt(int index) {
			return "";
		}

		public void putBlob(String key, byte[] blob) {
		}

		public byte[] getBlob(String key) {
			return null;
		}
	}

	private static int crc(String text) {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(StandardCharsets.US_ASCII));
		return (int) crc.getValue();
	}

	@Test
	void dataIsSplitAcrossTheSegmentsInLayoutOrderWithADigestEach() {
		ArchiveEntryList table = new ArchiveEntryList();
		long[] sizes = { 3, 0, 2 };
		for (long size : sizes) {
			ArchiveEntry entry = new ArchiveEntry();
			entry.size = size;
			table.add(entry);
		}
		SegmentTable layout = new SegmentTable();
		layout.segments.add(2);
		layout.segments.add(1);
		layout.segments.add(0);
		Chunks chunks = new Chunks();

		ChunkedOutputStream out = new ChunkedOutputStream(layout, table, chunks);
		byte[] data = "abcdefg".getBytes(StandardCharsets.US_ASCII);
		out.write(data, 0, data.length);

		assertEquals("ab", chunks.data.get(2).toString());
		assertEquals("cde", chunks.data.get(0).toString());
		assertEquals(List.of("2:" + crc("ab"), "1:" + crc(""), "0:" + crc("cde")), chunks.digests);
		assertEquals(5, out.size());
	}
}
