package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CodeTreeDecoderTest {

	/** Walks the bits of a Huffman-coded string code by code; the padding at the end matches none. */
	private static String decode(String hex) {
		CodeTreeDecoder decoder = new CodeTreeDecoder();
		StringBuffer out = new StringBuffer();
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			int octet = Integer.parseInt(hex.substring(i, i + 2), 16);
			for (int b = 7; b >= 0; b--) {
				code.append((char) ((octet >> b) & 1));
				byte[] bits = new byte[code.length()];
				for (int k = 0; k < bits.length; k++) {
					bits[k] = (byte) code.charAt(k);
				}
				if (decoder.lookup(bits, out)) {
					code.setLength(0);
				}
			}
		}
		return out.toString();
	}

	@Test
	void decodesTheHuffmanStringsOfRfc7541() {
		assertEquals("www.example.com", decode("f1e3c2e5f23a6ba0ab90f4ff"));
		assertEquals("no-cache", decode("a8eb10649cbf"));
		assertEquals("Mon, 21 Oct 2013 20:13:21 GMT", decode("d07abe941054d444a8200595040b8166e082a62d1bff"));
		assertEquals("foo=ASDJKHQKBZXOQWEOPIUAXQWEOIU; max-age=3600; version=1",
				decode("94e7821dd7f2e6c7b335dfdfcd5b3960d5af27087f3672c1ab270fb5291f9587316065c003ed4ee5b1063d5007"));
	}
}
