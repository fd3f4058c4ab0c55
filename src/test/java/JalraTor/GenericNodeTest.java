package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class GenericNodeTest {

	private HttpServer server;
	private String base;
	private boolean tokenService = true;
	private String expiration = "2000-01-01T00:00:00Z";
	private int credentialLoads;
	private final Map<String, byte[]> objects = new HashMap<String, byte[]>();
	private final Map<String, String> lastHeaders = new HashMap<String, String>();

	private static void reply(HttpExchange exchange, int code, byte[] data) throws IOException {
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			exchange.getResponseBody().write(data);
		}
		exchange.close();
	}

	private static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@BeforeEach
	void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/latest/api/token", exchange -> {
			boolean ok = tokenService && "PUT".equals(exchange.getRequestMethod());
			reply(exchange, ok ? 200 : 403, utf8(ok ? "tok-1" : "forbidden"));
		});
		server.createContext("/latest/meta-data/", exchange -> {
			String token = exchange.getRequestHeaders().getFirst("X-aws-ec2-metadata-token");
			if (tokenService && !"tok-1".equals(token)) {
				reply(exchange, 401, new byte[0]);
				return;
			}
			String path = exchange.getRequestURI().getPath().substring("/latest/meta-data/".length());
			if (path.equals("placement/region")) {
				reply(exchange, 200, utf8("eu-west-1"));
			}
			else if (path.equals("iam/security-credentials/")) {
				reply(exchange, 200, utf8("reader\n"));
			}
			else if (path.equals("iam/security-credentials/reader")) {
				credentialLoads++;
				reply(exchange, 200, utf8("{\"AccessKeyId\" : \"AKID\", \"SecretAccessKey\" : \"secret\", \"Token\" : \"session\", \"Expiration\" : \"" + expiration + "\"}"));
			}
			else {
				reply(exchange, 404, new byte[0]);
			}
		});
		server.createContext("/bucket/", exchange -> {
			String key = exchange.getRequestURI().getPath();
			lastHeaders.put("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
			lastHeaders.put("x-amz-security-token", exchange.getRequestHeaders().getFirst("x-amz-security-token"));
			if ("PUT".equals(exchange.getRequestMethod())) {
				objects.put(key, exchange.getRequestBody().readAllBytes());
				reply(exchange, 200, new byte[0]);
			}
			else if (objects.containsKey(key)) {
				reply(exchange, 200, objects.get(key));
			}
			else {
				reply(exchange, 404, utf8("<Error><Code>NoSuchKey</Code><Message>The key does not exist.</Message></Error>"));
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private GenericNode client() {
		GenericNode client = new GenericNode(null);
		client.config("IMDSURL=" + base);
		client.config("URL=" + base);
		client.setBucket("bucket");
		client.setTimeout(5000);
		return client;
	}

	@Test
	void putThenGetSignsWithTheInstanceRoleCredentials() throws Exception {
		GenericNode client = client();
		client.config("UseEC2RoleCreds=true");
		client.setRegion(client.fetchInstanceRegion());
		client.setObjectData(utf8("token=abc"));
		client.putObject("dir/OAuth Settings.txt");
		assertArrayEquals(utf8("token=abc"), objects.get("/bucket/dir/OAuth Settings.txt"));
		String auth = lastHeaders.get("Authorization");
		assertTrue(auth.matches("AWS4-HMAC-SHA256 Credential=AKID/\\d{8}/eu-west-1/s3/aws4_request, "
				+ "SignedHeaders=host;x-amz-content-sha256;x-amz-date;x-amz-security-token, Signature=[0-9a-f]{64}"), auth);
		assertEquals("session", lastHeaders.get("x-amz-security-token"));

		client.setObjectData(new byte[0]);
		client.getObject("dir/OAuth Settings.txt");
		assertArrayEquals(utf8("token=abc"), client.getObjectData());
		assertEquals(2, credentialLoads);
		expiration = "2999-01-01T00:00:00Z";
		client.getObject("dir/OAuth Settings.txt");
		client.getObject("dir/OAuth Settings.txt");
		assertEquals(3, credentialLoads);
	}

	@Test
	void missingObjectFailsWithTheNotFoundCodeAndServerMessage() {
		GenericNode client = client();
		ChannelException ex = assertThrows(ChannelException.class, () -> client.getObject("absent.txt"));
		assertEquals(600, ex.getCode());
		assertTrue(ex.getMessage().contains("The key does not exist."), ex.getMessage());
		assertEquals(null, lastHeaders.get("Authorization"));
	}

	@Test
	void regionLookupFallsBackToVersionOneOnlyWhenAsked() throws Exception {
		tokenService = false;
		GenericNode client = client();
		assertThrows(ConnectorException.class, client::fetchInstanceRegion);
		client.config("IMDSVersion=1");
		assertEquals("eu-west-1", client.fetchInstanceRegion());
	}

	@Test
	void proxySettingsTakeNamesOrIndexesAndRefuseOthers() throws Exception {
		GenericNode client = client();
		client.setProxySSLType("TUNNEL");
		client.setProxyAuthScheme("2");
		assertThrows(DataFormatException.class, () -> client.setFirewallType("SOCKS9"));
		assertThrows(DataFormatException.class, () -> client.setProxyAuthScheme("7"));
	}
}
