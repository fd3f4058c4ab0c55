package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class AbstractStreamReaderTest {

	@Test
	void reversedBytesReversesFromTheIndexToTheEnd() {
		byte[] bytes = { 1, 2, 3, 4 };
		assertArrayEquals(new byte[] { 4, 3, 2 }, AbstractStreamReader.reversedBytes(bytes, 1));
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, AbstractStreamReader.reversedBytes(bytes, 0));
	}
}
