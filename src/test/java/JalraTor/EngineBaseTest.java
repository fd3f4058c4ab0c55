package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class EngineBaseTest {

	private HttpServer server;
	private String base;
	private final List<String> events = new ArrayList<String>();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	private static void reply(HttpExchange exchange, int code, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			exchange.getResponseBody().write(data);
		}
		exchange.close();
	}

	@BeforeEach
	void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().add("Location", "/hello");
			reply(exchange, 302, "");
		});
		server.createContext("/hello", exchange -> {
			exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/; Secure");
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			reply(exchange, 200, exchange.getRequestMethod() + " " + (auth == null ? "-" : auth));
		});
		server.createContext("/missing", exchange -> reply(exchange, 404, "nothing here"));
		server.createContext("/ntlm", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			byte[] message = auth == null ? new byte[9] : java.util.Base64.getDecoder().decode(auth.substring(5));
			if (message[8] == 1) {
				ntlmPort = exchange.getRemoteAddress().getPort();
				exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM " + java.util.Base64.getEncoder().encodeToString(NTLM_CHALLENGE));
				reply(exchange, 401, "challenge");
			}
			else if (message[8] == 3) {
				String domain = new String(message, le(message, 32), le(message, 28), StandardCharsets.UTF_16LE);
				String user = new String(message, le(message, 40), le(message, 36), StandardCharsets.UTF_16LE);
				byte[] nt = java.util.Arrays.copyOfRange(message, le(message, 24), le(message, 24) + le(message, 20));
				boolean valid = java.util.Arrays.equals(java.util.Arrays.copyOf(nt, 16),
						ntlmV2Proof("secret", user, domain, java.util.Arrays.copyOfRange(nt, 16, nt.length)));
				reply(exchange, valid ? 200 : 401, domain + "\\" + user + (exchange.getRemoteAddress().getPort() == ntlmPort ? " on one connection" : ""));
			}
			else {
				reply(exchange, 401, "");
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** A CHALLENGE with server challenge 01..08, unicode, and a target info naming domain D. */
	private static final byte[] NTLM_CHALLENGE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0, 2, 0, 0, 0, 0, 0, 0, 0, 48, 0, 0, 0,
			5, (byte) 0x82, 8, 0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 10, 0, 48, 0, 0, 0,
			2, 0, 2, 0, 'D', 0, 0, 0, 0, 0 };

	private int ntlmPort;

	private static int le(byte[] data, int offset) {
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
	}

	/** NTProofStr of MS-NLMP 3.3.2 for the blob that follows it in the NT response. */
	private static byte[] ntlmV2Proof(String password, String user, String domain, byte[] blob) {
		try {
			org.bouncycastle.crypto.digests.MD4Digest md4 = new org.bouncycastle.crypto.digests.MD4Digest();
			byte[] secret = password.getBytes(StandardCharsets.UTF_16LE);
			md4.update(secret, 0, secret.length);
			byte[] hash = new byte[16];
			md4.doFinal(hash, 0);
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacMD5");
			mac.init(new javax.crypto.spec.SecretKeySpec(hash, "HmacMD5"));
			byte[] key = mac.doFinal((user.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
			mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacMD5"));
			mac.update(java.util.Arrays.copyOfRange(NTLM_CHALLENGE, 24, 32));
			return mac.doFinal(blob);
		}
		catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private HttpEngine engine() {
		WireWriter listener = (WireWriter) Proxy.newProxyInstance(WireWriter.class.getClassLoader(),
				new Class<?>[] { WireWriter.class }, (proxy, method, args) -> {
					if (method.getName().equals("writeLongBlock") && (Integer) args[0] == 1) {
						body.write((byte[]) args[3]);
					}
					else if (method.getName().equals("writeFlagged")) {
						events.add("redirect " + args[0]);
					}
					else if (method.getName().equals("writeRecord")) {
						events.add("cookie " + args[0] + "=" + args[1] + " secure=" + args[5]);
					}
					else if (method.getName().equals("writeNamedIndex")) {
						events.add("status " + args[1]);
					}
					return null;
				});
		return new HttpEngine(listener);
	}

	@Test
	void followsAnAcceptedRedirectAndReportsStatusCookieAndBody() throws Exception {
		HttpEngine engine = engine();
		engine.setFollowRedirects(1);
		engine.setUser("ann");
		engine.setPassword("secret");
		engine.get(base + "/moved");
		assertTrue(events.contains("redirect " + base + "/hello"), events.toString());
		assertTrue(events.contains("cookie session=abc secure=true"), events.toString());
		assertTrue(events.contains("status 200"), events.toString());
		assertEquals("GET Basic YW5uOnNlY3JldA==", body.toString(StandardCharsets.UTF_8));
		assertEquals("GET Basic YW5uOnNlY3JldA==", new String(engine.getTransferredData(), StandardCharsets.UTF_8));
		assertEquals(base + "/hello", engine.getUrl());
	}

	@Test
	void aRedirectNotFollowedAndAnErrorStatusRaiseTheStatusCode() {
		HttpEngine engine = engine();
		engine.setFollowRedirects(0);
		ConnectorException moved = assertThrows(ConnectorException.class, () -> engine.get(base + "/moved"));
		assertEquals("302", moved.getCode());
		ConnectorException missing = assertThrows(ConnectorException.class, () -> engine.get(base + "/missing"));
		assertEquals("404", missing.getCode());
		assertEquals("nothing here", body.toString(StandardCharsets.UTF_8));
	}

	@Test
	void postSendsTheBodyWithTheMethodSetAndItsLength() throws Exception {
		HttpEngine engine = engine();
		engine.setHttpMethod("delete");
		engine.setPostData("x=1".getBytes(StandardCharsets.UTF_8));
		engine.setContentType("application/x-www-form-urlencoded");
		engine.post(base + "/hello");
		assertEquals("DELETE -", body.toString(StandardCharsets.UTF_8));
		assertTrue(engine.config("SentHeaders").contains("Content-Length: 3\r\n"));
	}

	@Test
	void negotiateSendsTheGivenKerberosTokenAndFailsWithoutCredentials() throws Exception {
		HttpEngine engine = engine();
		engine.setAuthScheme(5);
		engine.config("KerberosToken=YIIBtoken");
		engine.get(base + "/hello");
		assertEquals("GET Negotiate YIIBtoken", body.toString(StandardCharsets.UTF_8));
		engine.config("KerberosToken=");
		engine.config("KerberosKeytabFile=" + new java.io.File("target/no-such.keytab").getAbsolutePath());
		ConnectorException ex = assertThrows(ConnectorException.class, () -> engine.get(base + "/hello"));
		assertTrue(ex.getMessage().startsWith("Kerberos authentication failed"), ex.getMessage());
	}

	@Test
	void ntlmAnswersTheChallengeOnTheConnectionThatAskedAndAWrongPasswordIsRefused() throws Exception {
		HttpEngine engine = engine();
		engine.setAuthScheme(4);
		engine.setUser("CORP\\ann");
		engine.setPassword("secret");
		engine.get(base + "/ntlm");
		assertTrue(body.toString(StandardCharsets.UTF_8).endsWith("CORP\\ann on one connection"), body.toString(StandardCharsets.UTF_8));
		engine.setPassword("wrong");
		ConnectorException refused = assertThrows(ConnectorException.class, () -> engine.get(base + "/ntlm"));
		assertEquals("401", refused.getCode());
	}
}
