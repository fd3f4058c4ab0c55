package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

class DeflateTableReaderTest {

	@Test
	void dynamicBlockHeaderGivesTreesThatDecodeTheLiterals() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			text.append("the quick brown fox ").append(i % 17).append(" jumps; ");
		}
		byte[] input = text.toString().getBytes(StandardCharsets.US_ASCII);
		Deflater deflater = new Deflater(9, true);
		deflater.setInput(input);
		deflater.finish();
		byte[] out = new byte[input.length];
		int n = deflater.deflate(out);
		deflater.end();

		BitBuffer bits = new BitBuffer();
		bits.setBuffer(out, 0, n);
		assertEquals(1, bits.readBits(1));
		assertEquals(2, bits.readBits(2));
		DeflateTableReader reader = new DeflateTableReader();
		assertTrue(reader.readHeader(bits));
		HuffmanTree literals = reader.getLiteralTree();

		// The text starts with "the quick brown fox 0 jumps; " before anything repeats.
		String start = "the quick brown fox 0 jumps; ";
		for (int i = 0; i < start.length(); i++) {
			assertEquals(start.charAt(i), literals.decode(bits));
		}
	}

	@Test
	void headerCutShortAsksForMoreInput() throws Exception {
		BitBuffer bits = new BitBuffer();
		bits.setBuffer(new byte[] { (byte) 0xFF }, 0, 1);
		assertEquals(false, new DeflateTableReader().readHeader(bits));
	}
}
