package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ByteBufferInputStreamTest {

	@Test
	void discardingConsumedBytesKeepsTheUnreadOnes() throws Exception {
		ByteBufferInputStream in = new ByteBufferInputStream();
		in.appendBytes(new byte[] { 'a', 'b', 'c' });
		assertEquals('a', in.read());
		in.discardConsumed();
		assertEquals(2, in.available());
		in.appendRange(new byte[] { 'x', 'd', 'y' }, 1, 1);
		assertEquals('b', in.read());
		assertEquals('c', in.read());
		assertEquals('d', in.read());
		assertEquals(-1, in.read());
		assertEquals(0, in.available());
	}
}
