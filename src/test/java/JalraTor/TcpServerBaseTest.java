package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TcpServerBaseTest {

	/** Records the events; answers every packet with its bytes upper-cased. */
	static class EchoServer extends TcpServerBase {
		final int port;
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		EchoServer(int port) {
			this.port = port;
			setListeningPort(port);
		}

		@Override
		public void logMessage(int level, String tag, String code, String message) {
			events.add("log " + message);
		}

		@Override
		public void onConnectionFlags(String id, int flag, boolean[] params) {
		}

		@Override
		public void onConnectionOpened(String id, int error, String data) {
			events.add("opened " + id);
		}

		@Override
		public void onConnectionClosed(String id, int result, String code) {
			events.add("closed " + id);
		}

		@Override
		public void onConnectionError(String id, int error, String code) {
			events.add("error " + error);
		}

		@Override
		public void enqueuePacket(String connectionName, byte[] dataBytes, boolean flags3) {
			byte[] reply = new String(dataBytes, StandardCharsets.US_ASCII).toUpperCase().getBytes(StandardCharsets.US_ASCII);
			send(connectionName, reply, 0, reply.length);
		}

		@Override
		public void flushSource(String connectionName) {
			byte[] greeting = "hi\n".getBytes(StandardCharsets.US_ASCII);
			send(connectionName, greeting, 0, greeting.length);
		}

		@Override
		public void notifyMessage(String connectionName, String text) {
			events.add("message " + text);
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static String read(InputStream in, int count) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (out.size() < count) {
			int b = in.read();
			if (b < 0) {
				break;
			}
			out.write(b);
		}
		return out.toString("US-ASCII");
	}

	@Test
	void servesAConnectionFromOpenToClose() throws Exception {
		EchoServer server = new EchoServer(freePort());
		server.setEnabled(true);
		try (Socket client = new Socket(InetAddress.getLoopbackAddress(), server.port)) {
			client.setSoTimeout(5000);
			assertEquals("opened 1", server.events.poll(5, TimeUnit.SECONDS));
			InputStream in = client.getInputStream();
			assertEquals("hi\n", read(in, 3));
			client.getOutputStream().write("select".getBytes(StandardCharsets.US_ASCII));
			assertEquals("SELECT", read(in, 6));
			assertTrue(server.hasConnection("1"));
			assertEquals(client.getLocalPort(), server.getRemotePort("1"));
		}
		assertEquals("closed 1", server.events.poll(5, TimeUnit.SECONDS));
		assertFalse(server.hasConnection("1"));
		ChannelException gone = assertThrows(ChannelException.class, () -> server.send("1", new byte[1], 0, 1));
		assertEquals(TcpServerBase.NOT_CONNECTED, gone.getCode());
		server.stop();
	}

	@Test
	void refusesConnectionsPastTheLimitAndStopsDisconnectingAll() throws Exception {
		EchoServer server = new EchoServer(freePort());
		server.applySetting("MaxConnections=1");
		server.setEnabled(true);
		try (Socket first = new Socket(InetAddress.getLoopbackAddress(), server.port);
				Socket second = new Socket(InetAddress.getLoopbackAddress(), server.port)) {
			second.setSoTimeout(5000);
			assertEquals("opened 1", server.events.poll(5, TimeUnit.SECONDS));
			assertTrue(server.events.poll(5, TimeUnit.SECONDS).startsWith("message "));
			assertEquals(-1, second.getInputStream().read());
			first.setSoTimeout(5000);
			assertEquals("hi\n", read(first.getInputStream(), 3));
			server.stop();
			assertEquals(-1, first.getInputStream().read());
			assertEquals("closed 1", server.events.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	void refusesUnknownAndMalformedSettings() {
		EchoServer server = new EchoServer(0);
		assertThrows(ExceptionText.class, () -> server.applySetting("NoSuchSetting=1"));
		assertThrows(ExceptionText.class, () -> server.applySetting("MaxConnections=many"));
		assertThrows(ExceptionText.class, () -> server.applySetting("MaxConnections"));
	}
}
