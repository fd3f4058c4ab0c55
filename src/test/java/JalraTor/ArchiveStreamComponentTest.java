package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveStreamComponentTest {

	@TempDir
	Path dir;

	@Test
	void compressesBytesToAStreamAndDecompressesThemIntoTheTargetFile() throws Exception {
		byte[] text = "abcabcabcabc the same words, the same words again".getBytes(StandardCharsets.US_ASCII);
		ArchiveStreamComponent component = new ArchiveStreamComponent(null, new Object());
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		component.setArchiveBytes(text);
		component.setOutputStream(archive);
		component.compress();

		File target = new File(dir.toFile(), "sub/plain.txt");
		component.setOutputStream(null);
		component.setInputStream(new ByteArrayInputStream(archive.toByteArray()));
		component.setTargetFileName(target.getPath());
		component.decompress();
		assertArrayEquals(text, Files.readAllBytes(target.toPath()));
	}

	@Test
	void refusesToDecompressWithNeitherStreamNorArchiveName() {
		ArchiveStreamComponent component = new ArchiveStreamComponent(null, new Object());
		ProtocolException e = assertThrows(ProtocolException.class, component::decompress);
		assertEquals(119, e.getCode());
	}
}
