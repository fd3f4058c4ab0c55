package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLoggerTest {

	@TempDir
	Path folder;

	@Test
	void bytesReadThroughTheStreamAreLoggedUnderItsLabel() throws Exception {
		FileLogger logger = new FileLogger(null);
		logger.setBaseName(folder.toString());
		logger.setFileNamePattern("session");
		logger.createFile();

		byte[] data = "abc".getBytes(StandardCharsets.US_ASCII);
		try (InputStream in = new LoggingInputStream2(new ByteArrayInputStream(data), logger, ".in")) {
			assertArrayEquals(data, in.readAllBytes());
		}

		assertArrayEquals(data, Files.readAllBytes(folder.resolve("session.in")));
	}

	@Test
	void anEnabledChannelLogsTheHeaderOfAnOutputStream() throws Exception {
		FileLogger logger = new FileLogger(null);
		logger.setBaseName(folder.toString());
		logger.setFileNamePattern("session");
		logger.createFile();
		logger.setEnabled(true);

		new LoggingOutputStream(new ByteArrayOutputStream(), logger, ".out", "H").close();

		assertEquals("H\r\n\r\n", new String(Files.readAllBytes(folder.resolve("session.dat.out")), StandardCharsets.US_ASCII));
	}

	@Test
	void aFailedWriteRaisesCode701UnlessErrorsAreIgnored() {
		FileLogger logger = new FileLogger(null);
		logger.setBaseName(folder.toString());
		logger.setFileNamePattern("session");
		logger.createFile();
		// A folder where the log file should be makes the write fail.
		new File(logger.getFile() + ".out").mkdir();

		ProtocolException error = assertThrows(ProtocolException.class,
				() -> logger.writeString(".out", "text"));
		assertEquals(701, error.getCode());

		logger.setIgnoreErrors(true);
		logger.writeString(".out", "text");
	}
}
