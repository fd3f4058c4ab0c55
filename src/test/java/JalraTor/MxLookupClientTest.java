package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** MX lookup against a DNS server on a loopback UDP socket. */
class MxLookupClientTest {

	private static final byte[] QUESTION = { 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'o', 'r', 'g', 0, 0, 15, 0, 1 };

	/** One MX answer: owner name as a pointer to the question, preference, exchange "mxN" + pointer. */
	private static void answer(ByteArrayOutputStream out, int preference, char n) {
		out.writeBytes(new byte[] { (byte) 0xC0, 12, 0, 15, 0, 1, 0, 0, 14, 16, 0, 8, 0, (byte) preference,
				3, 'm', 'x', (byte) n, (byte) 0xC0, 12 });
	}

	@Test
	void sendsAnMxQuestionAndReportsEachExchangeOfTheReply() throws Exception {
		final List<String> results = Collections.synchronizedList(new ArrayList<String>());
		final byte[][] question = new byte[1][];
		MxLookupListener listener = new MxLookupListener() {
			public void onResult(int requestId, String domain, String mailExchange, int preference, int timeout,
					int response, String errorText, boolean validated) {
				results.add(domain + " " + mailExchange + " " + preference + " " + timeout + " " + errorText);
			}

			public void onError(int code, String text) {
				results.add("error " + code + " " + text);
			}
		};
		try (DatagramSocket dns = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			dns.setSoTimeout(5000);
			MxLookupClient client = new MxLookupClient(listener, new Object());
			client.setServer(InetAddress.getLoopbackAddress().getHostAddress());
			client.setPort(dns.getLocalPort());
			client.setMultiplier(5);
			Thread server = new Thread(() -> {
				try {
					DatagramPacket query = new DatagramPacket(new byte[512], 512);
					dns.receive(query);
					byte[] q = Arrays.copyOf(query.getData(), query.getLength());
					ByteArrayOutputStream reply = new ByteArrayOutputStream();
					reply.writeBytes(new byte[] { q[0], q[1], (byte) 0x81, (byte) 0x80, 0, 1, 0, 2, 0, 0, 0, 0 });
					reply.write(q, 12, q.length - 12);
					answer(reply, 20, '2');
					answer(reply, 10, '1');
					dns.send(new DatagramPacket(reply.toByteArray(), reply.size(), query.getSocketAddress()));
					question[0] = q;
				} catch (Exception e) {
					results.add("server " + e);
				}
			});
			server.start();
			client.lookup("postmaster@example.org");
			server.join(5000);
			Thread.sleep(100);
			client.setActive(false);
		}
		// id 1, recursion desired, one question: example.org, type MX, class IN
		assertArrayEquals(new byte[] { 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0 }, Arrays.copyOf(question[0], 12));
		assertArrayEquals(QUESTION, Arrays.copyOfRange(question[0], 12, question[0].length));
		assertEquals(Arrays.asList("example.org mx2.example.org 20 3600 OK", "example.org mx1.example.org 10 3600 OK"),
				results);
	}
}
