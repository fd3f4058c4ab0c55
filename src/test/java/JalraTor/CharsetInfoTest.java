package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CharsetInfoTest {

	@Test
	void decodesAndTerminatesByCollationIdAndFallsBackToUtf8() {
		byte[] utf16 = "é".getBytes(StandardCharsets.UTF_16BE);
		assertEquals("é", CharsetInfo.decode(utf16, 35));
		assertArrayEquals(new byte[2], CharsetInfo.getTerminator(35));
		assertArrayEquals(new byte[1], CharsetInfo.getTerminator(45));
		assertEquals("é", CharsetInfo.decode("é".getBytes(StandardCharsets.UTF_8), 9999));
		assertEquals("\u00e9", CharsetInfo.decode(new byte[] { (byte) 0xE9 }, 8));
	}

	@Test
	void otherCollationsTakeTheirCharsetFromTheDefaultOne() {
		CharsetInfo bin = CharsetInfo.forCollation("UTF8MB4_BIN");
		assertEquals("utf8mb4", bin.getCharsetName());
		assertEquals(4, bin.getMaxBytesPerChar());
		assertFalse(bin.isDefault());
		assertEquals("utf8mb4_general_ci", CharsetInfo.forCharset("utf8mb4").getCollationName());
		assertEquals("latin1", CharsetInfo.find("windows-1252").getCharsetName());
		assertNull(CharsetInfo.forCharset("nosuch"));
	}
}
