package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The MLLP (HL7 framing) server over a loopback socket, version 2 with commit acknowledgements. */
class FramedServerTest {

	private static final byte[] ACK = { 0x0B, 0x06, 0x1C, 0x0D };

	private static MllpConnection awaitConnection(FramedServer server) throws InterruptedException {
		for (int i = 0; i < 500 && server.getConnection("1") == null; i++) {
			Thread.sleep(10);
		}
		return (MllpConnection) server.getConnection("1");
	}

	@Test
	void receivesASplitFrameAcknowledgesItAndSendsOneThatThePeerAcknowledges() throws Exception {
		FramedServer server = new FramedServer(null, null);
		server.setLocalHost(InetAddress.getLoopbackAddress().getHostAddress());
		server.setLocalPort(0);
		server.setListening(true);
		try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			peer.setSoTimeout(5000);
			OutputStream out = peer.getOutputStream();
			DataInputStream in = new DataInputStream(peer.getInputStream());
			MllpConnection connection = awaitConnection(server);

			out.write("noise\u000bMS".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			Thread.sleep(100);
			out.write("H|^~\\&|LAB\u001c\r".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			byte[] reply = new byte[4];
			in.readFully(reply);
			assertArrayEquals(ACK, reply);
			assertEquals("MSH|^~\\&|LAB", new String(connection.getOutputData(), StandardCharsets.US_ASCII));

			connection.setInputData("MSH|OUT".getBytes(StandardCharsets.US_ASCII));
			CompletableFuture<Void> sent = CompletableFuture.runAsync(connection::send);
			byte[] frame = new byte[10];
			in.readFully(frame);
			assertEquals("\u000bMSH|OUT\u001c\r", new String(frame, StandardCharsets.US_ASCII));
			out.write(ACK);
			out.flush();
			sent.get(5, TimeUnit.SECONDS);
		} finally {
			server.setListening(false);
		}
	}
}
