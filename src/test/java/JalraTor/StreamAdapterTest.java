package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StreamAdapterTest {

	@Test
	void readsTheSliceUpToItsLimitThenEnds() {
		byte[] data = {9, 1, 2, 3, 9};
		StreamAdapter in = new StreamAdapter(new ByteReader(data, 1, 3));
		byte[] buffer = new byte[10];
		assertEquals(2, in.read(buffer, 0, 2));
		assertEquals(1, in.read(buffer, 2, 8));
		assertArrayEquals(new byte[] {1, 2, 3}, java.util.Arrays.copyOf(buffer, 3));
		assertEquals(-1, in.read(buffer, 0, 10));
		assertEquals(0, in.read(buffer, 0, 0));
	}
}
