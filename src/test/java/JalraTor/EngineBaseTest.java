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
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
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
}
