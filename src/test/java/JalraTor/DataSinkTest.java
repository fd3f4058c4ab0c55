package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DataSinkTest {

	@Test
	void lineModeSplitsOnTheEolAndHandsOnTheRestAtDisconnect() throws Exception {
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		DataSink sink = new DataSink(null, null) {
			@Override
			public void onDataReceived(byte[] data, boolean endOfLine) {
				received.add(new String(data, StandardCharsets.US_ASCII) + (endOfLine ? "|eol" : "|part"));
			}
		};
		sink.setLineMode(true);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			sink.connect(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort());
			try (Socket peer = server.accept()) {
				OutputStream out = peer.getOutputStream();
				out.write("first\r\nsec".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				assertEquals("first|eol", received.poll(5, TimeUnit.SECONDS));
				out.write("ond\r\n\r\ntail".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				assertEquals("second|eol", received.poll(5, TimeUnit.SECONDS));
				assertEquals("|eol", received.poll(5, TimeUnit.SECONDS));
			}
			assertEquals("tail|part", received.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	void expectedCountCutsReceivedDataIntoPiecesOfAtMostThatSize() throws Exception {
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		final DataSink sink = new DataSink(null, null) {
			@Override
			public void onDataReceived(byte[] data, boolean endOfLine) {
				received.add(new String(data, StandardCharsets.US_ASCII));
				expectBytes(data.length == 4 ? 2 : 4);
			}
		};
		sink.expectBytes(4);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			sink.connect(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort());
			try (Socket peer = server.accept()) {
				peer.getOutputStream().write("headbodyrest".getBytes(StandardCharsets.US_ASCII));
				peer.getOutputStream().flush();
				assertEquals("head", received.poll(5, TimeUnit.SECONDS));
				assertEquals("bo", received.poll(5, TimeUnit.SECONDS));
				assertEquals("dyre", received.poll(5, TimeUnit.SECONDS));
				assertEquals("st", received.poll(5, TimeUnit.SECONDS));
			}
		}
	}
}
