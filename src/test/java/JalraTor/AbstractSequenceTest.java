package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class AbstractSequenceTest {

	/** Feeds the chunks as a stream reader does: the bytes not consumed go in front of the next chunk. */
	private static RdnSequence decodeInChunks(String... chunks) {
		RdnSequence sequence = new RdnSequence();
		byte[] pending = new byte[0];
		for (String chunk : chunks) {
			byte[] next = HexFormat.of().parseHex(chunk);
			byte[] data = Arrays.copyOf(pending, pending.length + next.length);
			System.arraycopy(next, 0, data, pending.length, next.length);
			pending = Arrays.copyOfRange(data, sequence.decodeFrom(data, 0), data.length);
		}
		return sequence;
	}

	@Test
	void indefiniteSequenceEndsAtItsZeroOctetsWhereverTheChunksSplit() {
		for (String[] chunks : new String[][] { { "3080020105", "0000" }, { "308002010500", "00" }, { "30800000" } }) {
			RdnSequence sequence = decodeInChunks(chunks);
			assertTrue(sequence.finished, String.join("|", chunks));
			assertEquals(chunks.length == 1 ? 0 : 1, sequence.childCount(), String.join("|", chunks));
		}
	}
}
