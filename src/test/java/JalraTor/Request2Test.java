package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class Request2Test {

	private static byte[] packet(int sequence, int command, int... body) {
		byte[] p = new byte[5 + body.length];
		p[0] = (byte) (body.length + 1);
		p[3] = (byte) sequence;
		p[4] = (byte) command;
		for (int i = 0; i < body.length; i++) {
			p[5 + i] = (byte) body[i];
		}
		return p;
	}

	@Test
	void fieldListArgumentStopsAtTheNul() throws Exception {
		Request2 request = Request2.parse(packet(0, 4, 't', '1', 0, '%'), StandardCharsets.UTF_8);
		assertEquals(4, request.getCommand());
		assertEquals("COM_FIELD_LIST", Request2.commandName(request.getCommand()));
		assertEquals("t1", request.getArgument());
	}

	@Test
	void longDataReadsStatementIdThenTwoByteParameterThenTheRest() throws Exception {
		Request2 request = Request2.parse(packet(3, 24, 0x2A, 0, 0, 0, 1, 0, 'a', 'b'), StandardCharsets.UTF_8);
		assertEquals(3, request.getSequence());
		assertEquals(42L, request.getStatementId());
		assertEquals(42L, request.nextLong());
		assertEquals(1L, request.nextLong());
		assertArrayEquals(new byte[] {'a', 'b'}, request.nextBytes());
	}

	@Test
	void executeDataFollowsTheStatementId() throws Exception {
		Request2 request = Request2.parse(packet(0, 23, 7, 0, 0, 0, 0, 1, 0, 0, 0), StandardCharsets.UTF_8);
		assertEquals(7L, request.getStatementId());
		assertArrayEquals(new byte[] {0, 1, 0, 0, 0}, request.getData());
	}

	@Test
	void shortPacketsAreRefused() throws Exception {
		assertThrows(PacketException.class, () -> Request2.parse(new byte[] {0, 0, 0, 0}, StandardCharsets.UTF_8));
		Request2 request = Request2.parse(packet(0, 25, 1, 0), StandardCharsets.UTF_8);
		assertThrows(PacketException.class, request::nextLong);
	}
}
