package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32C;

import org.junit.jupiter.api.Test;

class CompressedStreamWriterTest {

	private static byte[] frame(byte[] input) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CompressedStreamWriter writer = new CompressedStreamWriter(out, null);
		writer.writeHeader();
		writer.write(input, 0, input.length);
		writer.close();
		return out.toByteArray();
	}

	private static long maskedCrc(byte[] data) {
		CRC32C crc = new CRC32C();
		crc.update(data, 0, data.length);
		long c = crc.getValue();
		return (((c >>> 15) | (c << 17)) + 0xa282ead8L) & 0xffffffffL;
	}

	private static long le(byte[] b, int at, int n) {
		long v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = (v << 8) | (b[at + i] & 0xff);
		}
		return v;
	}

	/** Decodes one raw Snappy block: a varint length, then literal and copy elements. */
	private static byte[] unsnappy(byte[] in, int pos, int end) {
		int length = 0;
		for (int shift = 0;; shift += 7) {
			int b = in[pos++] & 0xff;
			length |= (b & 0x7f) << shift;
			if (b < 0x80) {
				break;
			}
		}
		byte[] out = new byte[length];
		int o = 0;
		while (pos < end) {
			int tag = in[pos++] & 0xff;
			if ((tag & 3) == 0) {
				int n = tag >>> 2;
				if (n >= 60) {
					int extra = n - 59;
					n = (int) le(in, pos, extra);
					pos += extra;
				}
				System.arraycopy(in, pos, out, o, n + 1);
				pos += n + 1;
				o += n + 1;
				continue;
			}
			int len;
			int offset;
			if ((tag & 3) == 1) {
				len = ((tag >>> 2) & 7) + 4;
				offset = ((tag >>> 5) << 8) | (in[pos++] & 0xff);
			} else {
				len = (tag >>> 2) + 1;
				offset = (int) le(in, pos, 2);
				pos += 2;
			}
			for (int i = 0; i < len; i++, o++) {
				out[o] = out[o - offset];
			}
		}
		assertEquals(length, o);
		return out;
	}

	@Test
	void shortInputIsOneLiteralChunkWithMaskedCrc32c() throws Exception {
		byte[] input = "hello".getBytes(StandardCharsets.US_ASCII);
		byte[] framed = frame(input);
		int h = CompressedStreamWriter.HEADER.length;
		assertArrayEquals(CompressedStreamWriter.HEADER, Arrays.copyOf(framed, h));
		assertEquals(0, framed[h]);
		assertEquals(4 + 7, le(framed, h + 1, 3));
		assertEquals(maskedCrc(input), le(framed, h + 4, 4));
		assertArrayEquals(new byte[] { 5, 4 << 2, 'h', 'e', 'l', 'l', 'o' },
				Arrays.copyOfRange(framed, h + 8, framed.length));
	}

	@Test
	void repetitiveBlockShrinksAndDecodesBack() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 400; i++) {
			text.append("row ").append(i % 7).append(", value abcdefgh;");
		}
		byte[] input = text.toString().getBytes(StandardCharsets.US_ASCII);
		byte[] framed = frame(input);
		int h = CompressedStreamWriter.HEADER.length;
		int chunk = (int) le(framed, h + 1, 3);
		assertEquals(framed.length, h + 4 + chunk);
		assertEquals(maskedCrc(input), le(framed, h + 4, 4));
		assertArrayEquals(input, unsnappy(framed, h + 8, framed.length));
		assertEquals(true, framed.length < input.length / 4);
	}

	@Test
	void inputPastOneBlockGivesEachBlockItsOwnChunk() throws Exception {
		byte[] input = new byte[65536 + 100];
		for (int i = 0; i < input.length; i++) {
			input[i] = (byte) (i % 251);
		}
		byte[] framed = frame(input);
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		for (int pos = CompressedStreamWriter.HEADER.length; pos < framed.length;) {
			int chunk = (int) le(framed, pos + 1, 3);
			decoded.write(unsnappy(framed, pos + 8, pos + 4 + chunk));
			pos += 4 + chunk;
		}
		assertArrayEquals(input, decoded.toByteArray());
	}
}
