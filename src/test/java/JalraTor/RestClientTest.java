package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class RestClientTest {

	private static HttpServer serve(int status, String body) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	void sendsTheMethodAndKeepsTheBodyAndClearsTheParams() throws Exception {
		HttpServer server = serve(200, "ok");
		try {
			RestClient conn = new RestClient(null, new Object());
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			conn.sendRequest(base + "/files/a", 6, "");
			assertEquals("DELETE /files/a ok", new String(conn.getResponseBytes(), StandardCharsets.UTF_8));
			assertEquals("", conn.getUrl());
		}
		finally {
			server.stop(0);
		}
	}

	@Test
	void aFailedStatusGoesToProcessErrorWithTheBody() throws Exception {
		HttpServer server = serve(404, "missing");
		try {
			RestClient conn = new RestClient(null, new Object());
			ProtocolException ex = assertThrows(ProtocolException.class,
					() -> conn.sendRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/x", 1, ""));
			assertEquals("HTTP 404: GET /x missing", ex.getMessage());
		}
		finally {
			server.stop(0);
		}
	}

	@Test
	void aResumedDownloadAppendsToTheLocalFileAndAPlainOneReplacesIt() throws Exception {
		HttpServer server = serve(200, "part");
		File file = File.createTempFile("download", ".bin");
		try {
			Files.write(file.toPath(), "old ".getBytes(StandardCharsets.UTF_8));
			RestClient conn = new RestClient(null, new Object());
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f";
			conn.localFile.set(file.getPath());
			conn.resumeOffset = 4L;
			conn.prepareDownload(true, -1L);
			conn.sendRequest(url, 1, "");
			conn.endDownload();
			TextBuffer content = new TextBuffer();
			conn.readResponse(content, true);
			assertEquals("", content.getText());
			assertEquals("old GET /f part", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			conn.prepareDownload(false, -1L);
			conn.sendRequest(url, 1, "");
			conn.endDownload();
			assertEquals("GET /f part", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			conn.localFile.clear();
			conn.setTransferOptions(false, -1L, false);
			conn.sendRequest(url, 1, "");
			conn.readResponse(content, false);
			assertEquals("GET /f part", content.getText());
		}
		finally {
			server.stop(0);
			file.delete();
		}
	}

	@Test
	void aChunkedUploadSendsPartsFromTheResumeOffsetAndStopsWhenNothingMoves() throws Exception {
		File file = File.createTempFile("upload", ".bin");
		try {
			Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
			StringBuilder sent = new StringBuilder();
			RestClient conn = new RestClient(null, new Object());
			conn.partSize = 4;
			conn.resumeOffset = 1L;
			ProtocolException ex = assertThrows(ProtocolException.class,
					() -> conn.uploadInChunks(10L, new TextBuffer(), file.getPath(), (chunk, nextOffset) -> {
						sent.append(chunk.getText()).append('|');
						if (nextOffset < 10L) conn.resumeOffset = nextOffset;
					}));
			assertEquals("1234|5678|9|", sent.toString());
			assertEquals("The upload made no progress at byte 9.", ex.getMessage());
		}
		finally {
			file.delete();
		}
	}

	@Test
	void theSha1IsHexForAChecksumAndBase64ForADigestHeader() {
		RestClient conn = new RestClient(null, new Object());
		BinaryBuffer abc = new BinaryBuffer();
		abc.appendString("abc");
		TextBuffer result = new TextBuffer();
		conn.computeSha1Of("sha1", "", abc, null, false, false, result);
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", result.getText());
		BinaryBuffer encoded = new BinaryBuffer();
		encoded.appendString("YWJj");
		conn.computeSha1Of("sha1", "", null, encoded, true, true, result);
		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", result.getText());
	}

	@Test
	void putParamReplacesOnlyWhenAsked() {
		RestClient conn = new RestClient(null, new Object());
		conn.addQueryParam("q", "a");
		conn.putParam(conn.queryParams, "q", "b", true);
		conn.addQueryParam("q", "c");
		assertEquals(2, conn.queryParams.size());
		assertEquals("b", ((HeaderEntry) conn.queryParams.get(0)).getValue());
		assertEquals(1, conn.findQueryIndex(conn.queryParams, "q") + 1);
	}

	@Test
	void requiredValuesAndListsFollowTheirRules() {
		RestClient conn = new RestClient(null, new Object());
		assertThrows(ProtocolException.class, () -> conn.requireId("  ", "Must specify an Id.", true));
		conn.requireId("  ", "Must specify an Id.", false);
		TextBuffer joined = new TextBuffer();
		conn.normalizeList(" a, ,b ,", ",", joined);
		assertEquals("a,b", joined.getText());
		assertEquals(0, conn.comparePrefix("d:12", "d:9", 2));
	}

	@Test
	void theUrlPortFallsBackToTheSchemeDefault() {
		RestClient conn = new RestClient(null, new Object());
		conn.setUrl("https://example.org/a");
		assertEquals(443, conn.getUrlPort());
		conn.setUrl("http://example.org:8080/a");
		assertEquals(8080, conn.getRemotePort());
		assertEquals("example.org", conn.getRemoteHost());
	}
}
