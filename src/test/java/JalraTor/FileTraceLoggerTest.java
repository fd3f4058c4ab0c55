package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTraceLoggerTest {

	@TempDir
	Path dir;

	@Test
	void writesOnlyEntriesWithinTheVerbosity() throws Exception {
		Path file = dir.resolve("client.log");
		FileTraceLogger logger = new FileTraceLogger(file.toString(), 1, FileTraceLogger.FORMAT_TEXT);
		logger.log(1, "conn1", "Session for user '{0}' opened.", "bob");
		logger.log(2, "conn1", "too verbose");
		logger.logBytes(1, "conn1", "Packet", new byte[] {0x0a, (byte) 0xff}, 0, 2);
		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).endsWith("[1] conn1: Session for user 'bob' opened."), lines.get(0));
		assertTrue(lines.get(1).endsWith("[1] conn1: Packet: 0a ff"), lines.get(1));
	}

	@Test
	void quotesFieldsInCsvFormat() throws Exception {
		Path file = dir.resolve("client.csv");
		new FileTraceLogger(file.toString(), 3, FileTraceLogger.FORMAT_CSV).log(0, "c\"1", "a,b");
		String line = Files.readAllLines(file, StandardCharsets.UTF_8).get(0);
		assertTrue(line.endsWith(",0,\"c\"\"1\",\"a,b\""), line);
	}
}
