package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

	@Test
	void theBucketListingIsReadFromTheStoresResponse() throws Exception {
		HttpServer server = serve(200, "<ListAllMyBucketsResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Buckets>"
				+ "<Bucket><Name>first</Name></Bucket><Bucket><Name>second</Name><CreationDate>2024-01-02T03:04:05.000Z</CreationDate></Bucket>"
				+ "</Buckets></ListAllMyBucketsResult>");
		try {
			LinodeStorageClient client = new LinodeStorageClient(null, new Object());
			client.setEndpoint("http://127.0.0.1:" + server.getAddress().getPort());
			client.checkBuckets();
			assertEquals(2, client.getBuckets().size());
			assertEquals("first", ((BucketInfo)client.getBuckets().get(0)).getName());
			assertEquals("second", ((BucketInfo)client.getBuckets().get(1)).getName());
			assertEquals("2024-01-02T03:04:05.000Z", ((BucketInfo)client.getBuckets().get(1)).getCreationDate());
		}
		finally {
			server.stop(0);
		}
	}

	@Test
	void withVirtualHostingOffTheBucketGoesInThePath() throws Exception {
		String[] seen = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			seen[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			LinodeStorageClient client = new LinodeStorageClient(null, new Object());
			client.setEndpoint("http://127.0.0.1:" + server.getAddress().getPort());
			client.setVirtualHosting(false);
			client.setBucket("first");
			client.deleteObject("notes.txt");
			assertEquals("DELETE /first/notes.txt", seen[0]);
		}
		finally {
			server.stop(0);
		}
	}

	@Test
	void aFailedRequestThrows() throws Exception {
		HttpServer server = serve(404, "");
		try {
			LinodeStorageClient client = new LinodeStorageClient(null, new Object());
			client.setEndpoint("http://127.0.0.1:" + server.getAddress().getPort());
			assertThrows(DriverException2.class, () -> client.checkBuckets());
		}
		finally {
			server.stop(0);
		}
	}
}
