package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QuicRecoveryTest {

	@Test
	void cryptoDataIsHandedOutInOrderOnce() {
		CryptoBuffer buffer = new CryptoBuffer();
		assertEquals(1, buffer.add(4, new byte[] { 4, 5, 6 }));
		assertEquals(0, buffer.add(0, new byte[] { 0, 1, 2, 3, 4 }));
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6 }, buffer.read());
		assertEquals(7, buffer.getTotalLength());
		assertEquals(-1, buffer.add(2, new byte[] { 2, 3 }));
		assertEquals(0, buffer.add(5, new byte[] { 5, 6, 7 }));
		assertArrayEquals(new byte[] { 7 }, buffer.read());
	}

	@Test
	void rttSamplesFollowRfc9002() {
		RttEstimator rtt = new RttEstimator();
		assertEquals(0, rtt.getFirstSampleTime());
		// Before any sample: 333 ms initial RTT, 166 ms variance.
		assertEquals(333 + 4 * 166 + 25, rtt.getProbeTimeout(25));

		rtt.update(100, 0, 5000);
		assertEquals(5000, rtt.getFirstSampleTime());
		assertEquals(100, rtt.getRoundTripTime());
		assertEquals(100 + 4 * 50, rtt.getProbeTimeout(0));

		// 180 ms with 40 ms of ACK delay counts as 140 ms.
		rtt.update(180, 40, 6000);
		assertEquals((7 * 100 + 140) / 8, rtt.getRoundTripTime());
		assertEquals(5000, rtt.getFirstSampleTime());

		// The delay is not taken off when that would go under the minimum RTT.
		RttEstimator other = new RttEstimator();
		other.update(100, 0, 1);
		other.update(120, 40, 2);
		assertEquals((7 * 100 + 120) / 8, other.getRoundTripTime());
	}

	@Test
	void terminalSequencesAreTakenOutAcrossChunks() {
		TerminalOutputFilter filter = new TerminalOutputFilter();
		byte[] first = "\u001b[1;32mok\u001b]0;title\u0007 a\u001b".getBytes();
		byte[] second = "[0m\tb\r\n\u0007\u001b(Bc".getBytes();
		assertEquals("ok a", new String(filter.filter(first)));
		assertEquals("\tb\r\nc", new String(filter.filter(second)));
	}
}
