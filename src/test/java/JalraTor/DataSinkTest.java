package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

	@Test
	void implicitTlsCarriesDataOnceTheClientAcceptsTheServerCertificate() throws Exception {
		File store = File.createTempFile("sink", ".p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=sink-test", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
		assertEquals(0, keytool.waitFor());
		final Certificate2 certificate = new Certificate2(3, Files.readAllBytes(store.toPath()), "changeit", "*", "changeit");
		store.delete();

		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		final String[] presented = new String[1];
		DataSink client = new DataSink(null, null) {
			@Override
			public void fireServerAuthentication(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept) {
				presented[0] = subject;
				accept[0] = true;
			}
		};
		client.setTlsMode(1);
		try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread acceptor = new Thread(new Runnable() {
				public void run() {
					try {
						DataSink side = new DataSink(null, server.accept(), "1") {
							@Override
							public void onDataReceived(byte[] data, boolean endOfLine) {
								received.add(new String(data, StandardCharsets.US_ASCII));
							}
						};
						side.setTlsMode(1);
						side.setCertificate(certificate);
						side.setConnected(true, false);
					} catch (Exception ex) {
						received.add("server failed: " + ex);
					}
				}
			});
			acceptor.start();
			client.connect(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort());
			client.sendBytes("ping".getBytes(StandardCharsets.US_ASCII));
			assertEquals("ping", received.poll(10, TimeUnit.SECONDS));
			assertTrue(presented[0].contains("CN=sink-test"));
			client.disconnect();
		}
	}
}
