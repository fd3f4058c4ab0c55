package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RunLengthEncoderTest {

	@Test
	void assignsTheCanonicalCodesOfRfc1951() {
		byte[] lengths = { 3, 3, 3, 3, 3, 2, 4, 4 };
		assertArrayEquals(new int[] { 2, 3, 4, 5, 6, 0, 14, 15 }, HuffmanTable.assignCodes(lengths, 15));
	}

	@Test
	void writesRepeatsAndZeroRunsWithTheirExtraBits() {
		RunLengthEncoder rle = new RunLengthEncoder(18, 15);
		Arrays.fill(rle.codeLengths, 0, 5, (byte) 8);
		rle.codeLengths[17] = 7;
		rle.handleSingleSymbol();

		HuffmanTable codeLengthCode = new HuffmanTable(19, 7);
		rle.countFrequencies(codeLengthCode);
		for (int symbol : new int[] { 7, 8, 16, 18 }) {
			codeLengthCode.codeLengths[symbol] = 2;
		}
		BitBuffer2 out = new BitBuffer2();
		rle.writeTo(out, codeLengthCode);
		out.flushBits();
		byte[] bytes = new byte[3];
		out.readInto(bytes, 0, 3);

		// 8, then 16 repeating it 4 more times, 18 for 12 zeros, then 7.
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1 },
				codeLengthCode.frequencies);
		assertArrayEquals(new byte[] { (byte) 0xD6, 0x01, 0x00 }, bytes);
	}

	@Test
	void refusesASymbolWithoutACode() {
		HuffmanTable table = new HuffmanTable(4, 7);
		table.codeLengths[1] = 1;
		table.setBitOutput(new BitBuffer2());
		assertThrows(ProtocolException.class, () -> table.writeSymbol(0));
	}
}
