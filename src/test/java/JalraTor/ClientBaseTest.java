package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class ClientBaseTest {

	private static HttpServer serve(int status, String body) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			if (bytes.length > 0) exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static ClientBase client() {
		return new ClientBase(null, new Object()) {
			@Override
			protected void throwErrorResponse(TextBuffer data) {
			}

			@Override
			protected void uploadChunk(TextBuffer data, long size) {
			}

			@Override
			public void onProgress(int percent, int flags, boolean[] continueFlag) {
			}
		};
	}

	@Test
	void anXmlResponseIsReadByPathAndIndex() throws Exception {
		HttpServer server = serve(200, "<ListAllMyBucketsResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Buckets>"
				+ "<Bucket><Name>first</Name></Bucket><Bucket><Name>second</Name><Size>42</Size></Bucket></Buckets></ListAllMyBucketsResult>");
		try {
			ClientBase client = client();
			client.sendHttp("http://127.0.0.1:" + server.getAddress().getPort() + "/", 1, "");
			client.selectPath("/ListAllMyBucketsResult/Buckets");
			assertEquals(2, client.childCount());
			client.selectIndexedPath("/ListAllMyBucketsResult/Buckets", 2, "/Name");
			assertEquals("second", client.elementText());
			assertFalse(client.selectIfExists("/ListAllMyBucketsResult/Owner/ID"));
			assertEquals(true, client.selectSubPath("/ListAllMyBucketsResult/Buckets/[2]", "/Size"));
			assertEquals(42L, client.elementLong());
		}
		finally {
			server.stop(0);
		}
	}

	@Test
	void aFailedStatusThrowsAndKeepsTheStatusLine() throws Exception {
		HttpServer server = serve(404, "");
		try {
			ClientBase client = client();
			assertThrows(DriverException2.class,
					() -> client.sendHttp("http://127.0.0.1:" + server.getAddress().getPort() + "/missing", 3, ""));
			assertEquals("404", client.statusOf(client.lastStatus));
		}
		finally {
			server.stop(0);
		}
	}
}
