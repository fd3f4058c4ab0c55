package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ByteUtilTest {

	@Test
	void rangesTakeALengthAndCopyOfRangeAnEndIndex() {
		byte[] data = { 1, 2, 3, 4, 5, 6 };
		assertArrayEquals(new byte[] { 3, 4, 5 }, ByteUtil.copyRange(data, 2, 3));
		assertArrayEquals(new byte[] { 3 }, ByteUtil.copyOfRange(data, 2, 3));
		assertThrows(IndexOutOfBoundsException.class, () -> ByteUtil.slice(data, 4, 3));
	}

	@Test
	void numbersAreBigEndianUnlessNamedLittleEndian() {
		byte[] data = { 0x01, 0x02, (byte) 0xFF, 0x04 };
		assertEquals(0x0102FF04L, ByteUtil.readLong(data, 0, 4));
		assertEquals(0x04FF0201L, ByteUtil.readLittleEndian(data, 0, 4));
		assertEquals(0x04FF0201L, ByteUtil.readLong(data, 0, 4, true));
		assertEquals(0xFF04, ByteUtil.readBigEndian(data, 2, 2));
		byte[] out = new byte[4];
		ByteUtil.writeLong(0x1234567L, out, 1, 3);
		assertArrayEquals(new byte[] { 0, 0x23, 0x45, 0x67 }, out);
	}

	@Test
	void fixedWidthFieldsReadOneCharacterAByte() {
		byte[] field = { 'A', (byte) 0xE9, ' ', ' ' };
		assertEquals("A\u00e9", ByteUtil.readString(field, 0, 4).trim());
	}

	@Test
	void splitTrimsAndDropsEmptyPartsOnRequest() {
		assertArrayEquals(new String[] { "a", "", "b" }, ByteUtil.split("a ,, b", ",", true));
		assertArrayEquals(new String[] { "a", "b" }, ByteUtil.split("a ,, b", ",", true, true));
	}

	@Test
	void decodeByMode() {
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, ByteUtil.decode(ByteUtil.MODE_HEX, ByteUtil.toBytes("0aff")));
		assertEquals("dTpw", ByteUtil.encode(ByteUtil.MODE_BASE64, "u:p"));
	}

	@Test
	void sha1DigestGivesTheWebSocketAcceptValue() {
		byte[] accept = ByteUtil.digest(ByteUtil.MODE_SHA1,
				ByteUtil.toBytes("dGhlIHNhbXBsZSBub25jZQ==258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));
		assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", ByteUtil.base64Encode(accept));
	}
	@Test
	void theCharsetIsGuessedFromAMarkOrTheBytes() {
		assertEquals("UTF-16LE", ByteUtil.detectCharset(new byte[] { (byte) 0xFF, (byte) 0xFE, 'a', 0 }));
		assertEquals("US-ASCII", ByteUtil.detectCharset("plain".getBytes(java.nio.charset.StandardCharsets.US_ASCII)));
		assertEquals("UTF-8", ByteUtil.detectCharset("caf\u00e9 \u20ac".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		assertEquals("ISO-8859-1", ByteUtil.detectCharset("caf\u00e9".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
		assertEquals("ISO-8859-1", ByteUtil.detectCharset(new byte[] { 'a', (byte) 0xE2, (byte) 0x82 }));
	}

	@Test
	void textBytesFollowTheCodecsEncoding() {
		assertArrayEquals(new byte[] { (byte) 0xE9 }, ByteUtil.encodeString("\u00e9", ByteUtil.MODE_BASE64));
		assertArrayEquals(new byte[] { (byte) 0xC3, (byte) 0xA9 }, ByteUtil.encodeString("\u00e9", ByteUtil.MODE_UTF8));
	}
}
