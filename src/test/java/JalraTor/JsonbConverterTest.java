package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JsonbConverterTest {

	@Test
	void objectWithStringAndInlineNumberDecodesToJsonText() throws Exception {
		byte[] data = { 0, 2, 0, 22, 0, 18, 0, 1, 0, 19, 0, 1, 0, 5, 1, 0, 12, 20, 0, 'a', 'b', 1, 'x' };
		assertEquals("{\"a\": 1, \"b\": \"x\"}", JsonbConverter.decode(data, 0, data.length, "root"));
	}

	@Test
	void nestedArrayReadsItsEntriesFromItsOwnOffset() throws Exception {
		byte[] data = { 0, 1, 0, 22, 0, 11, 0, 1, 0, 2, 12, 0, 'k', 2, 0, 10, 0, 5, 7, 0, 4, 1, 0 };
		assertEquals("{\"k\": [7, true]}", JsonbConverter.decode(data, 0, data.length, "root"));
	}

	@Test
	void inlineInt16KeepsItsSign() throws Exception {
		byte[] data = { 2, 1, 0, 7, 0, 5, (byte) 0xFE, (byte) 0xFF };
		assertEquals("[-2]", JsonbConverter.decode(data, 0, data.length, "root"));
	}

	@Test
	void containerLongerThanTheDataIsRejected() {
		byte[] data = { 2, 1, 0, 40, 0, 5, 7, 0 };
		assertThrows(Exception.class, () -> JsonbConverter.decode(data, 0, data.length, "root"));
	}
}
