package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HuffmanCoderTest {

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	@Test
	void stringsCodeAsInTheRfc7541Examples() {
		String[][] cases = {
			{ "www.example.com", "f1e3c2e5f23a6ba0ab90f4ff" },
			{ "no-cache", "a8eb10649cbf" },
			{ "custom-value", "25a849e95bb8e8b4bf" },
			{ "302", "6402" },
			{ "Mon, 21 Oct 2013 20:13:21 GMT", "d07abe941054d444a8200595040b8166e082a62d1bff" },
			{ "https://www.example.com", "9d29ad171863c78f0b97c8e9ae82ae43d3" },
		};
		for (String[] c : cases) {
			assertArrayEquals(hex(c[1]), HuffmanCoder.encode(c[0]), c[0]);
			assertEquals(c[0], HuffmanCoder.decode(hex(c[1])));
		}
		String all = "\u0000\u0001~\u007f\u00e9\u4e2d \t\r\n";
		assertEquals(all, HuffmanCoder.decode(HuffmanCoder.encode(all)));
	}

	@Test
	void badPaddingAndEosAreCompressionErrors() {
		assertEquals("a", HuffmanCoder.decode(hex("1f")));
		// "a" padded with 0s instead of 1s.
		assertThrows(ProtocolException.class, () -> HuffmanCoder.decode(hex("18")));
		// More than 7 bits of padding after the last symbol.
		assertThrows(ProtocolException.class, () -> HuffmanCoder.decode(hex("1fff")));
		// EOS (30 ones) coded as data.
		assertThrows(ProtocolException.class, () -> HuffmanCoder.decode(hex("ffffffff")));
	}
}
