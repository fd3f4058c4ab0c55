package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class MySqlRemotingServerTest {

	private static byte[] read(InputStream in) throws Exception {
		byte[] header = in.readNBytes(4);
		return in.readNBytes((header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16);
	}

	/** Reads the column definitions and rows of a result set, up to the EOF packet after its rows. */
	private static String readRows(InputStream in) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int eofs = 0; eofs < 2; ) {
			byte[] packet = read(in);
			if ((packet[0] & 0xFF) == 0xFE && packet.length < 9)
				eofs++;
			text.append(new String(packet, StandardCharsets.UTF_8));
		}
		return text.toString();
	}

	private static void write(OutputStream out, int sequence, byte[] payload) throws Exception {
		out.write(new byte[] {(byte) payload.length, (byte) (payload.length >> 8), (byte) (payload.length >> 16), (byte) sequence});
		out.write(payload);
		out.flush();
	}

	/** Logs in as a protocol 4.1 client with mysql_native_password and answers the server's first packet. */
	private static byte[] login(InputStream in, OutputStream out, String user, String password) throws Exception {
		byte[] handshake = read(in);
		int pos = 1;
		while (handshake[pos] != 0) {
			pos++;
		}
		pos += 5;
		byte[] scramble = new byte[20];
		System.arraycopy(handshake, pos, scramble, 0, 8);
		System.arraycopy(handshake, pos + 27, scramble, 8, 12);
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		byte[] stage1 = sha1.digest(password.getBytes(StandardCharsets.UTF_8));
		byte[] stage2 = sha1.digest(stage1);
		sha1.update(scramble);
		byte[] mask = sha1.digest(stage2);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		int capabilities = 0x0200 | 0x8000 | 0x80000;
		response.write(new byte[] {(byte) capabilities, (byte) (capabilities >> 8), (byte) (capabilities >> 16), 0, 0, 0, 0, 1, 33});
		response.write(new byte[23]);
		response.write((user + "\0").getBytes(StandardCharsets.UTF_8));
		response.write(20);
		for (int i = 0; i < 20; i++) {
			response.write(stage1[i] ^ mask[i]);
		}
		response.write("mysql_native_password\0".getBytes(StandardCharsets.US_ASCII));
		write(out, 1, response.toByteArray());
		return read(in);
	}

	@Test
	void aClientLogsInWithItsPasswordAndQueriesTheServer() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		MySqlRemotingServer server = (MySqlRemotingServer) new ProtocolFactory().createProtocol("Example", "MYSQL", null);
		server.setLogger(new TraceLogger2() {
			public void log(int level, String message, String detail, Object... args) {
			}

			public void logBytes(int level, String message, String detail, byte[] data, int offset, int length) {
			}
		});
		server.setPort(port);
		server.authenticate("admin", "s3cret", null);
		server.openSession();
		try {
			try (Socket client = new Socket("localhost", port)) {
				client.setSoTimeout(10000);
				byte[] denied = login(client.getInputStream(), client.getOutputStream(), "admin", "wrong");
				assertEquals(0xFF, denied[0] & 0xFF);
				assertEquals(1045, (denied[1] & 0xFF) | (denied[2] & 0xFF) << 8);
			}
			try (Socket client = new Socket("localhost", port)) {
				client.setSoTimeout(10000);
				InputStream in = client.getInputStream();
				assertEquals(0, login(in, client.getOutputStream(), "admin", "s3cret")[0]);
				write(client.getOutputStream(), 0, "\3SET NAMES utf8".getBytes(StandardCharsets.UTF_8));
				assertEquals(0, read(in)[0]);
				write(client.getOutputStream(), 0, "\3SELECT CURRENT_USER()".getBytes(StandardCharsets.UTF_8));
				assertEquals(1, read(in)[0]);
				assertTrue(new String(read(in), StandardCharsets.UTF_8).contains("CURRENT_USER"));
				read(in);
				assertTrue(new String(read(in), StandardCharsets.UTF_8).endsWith("admin"));
				read(in);
				write(client.getOutputStream(), 0, "\3SHOW VARIABLES LIKE 'character%'".getBytes(StandardCharsets.UTF_8));
				assertEquals(2, read(in)[0]);
				assertTrue(readRows(in).contains("character_set_client"));
				write(client.getOutputStream(), 0, "\3SHOW TABLES".getBytes(StandardCharsets.UTF_8));
				assertEquals(1, read(in)[0]);
				assertTrue(new String(read(in), StandardCharsets.UTF_8).contains("Tables_in_INFORMATION_SCHEMA"));
			}
		} finally {
			server.setEnabled(false);
		}
	}
}
