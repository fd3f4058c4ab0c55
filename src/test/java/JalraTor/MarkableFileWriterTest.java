package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarkableFileWriterTest {

	@TempDir
	Path dir;

	@Test
	void patchesTheLatestMarkThenReturnsAndTruncatesOnClose() throws Exception {
		File f = dir.resolve("out.bin").toFile();
		Files.write(f.toPath(), new byte[] { 9, 9, 9, 9, 9, 9, 9, 9 });
		MarkableFileWriter w = new MarkableFileWriter(new RandomAccessFile(f, "rw"));
		w.setCloseOutput(true);
		w.write(1);
		w.mark("len");
		w.write(new byte[] { 0, 2 }, 0, 2);
		w.mark("len");
		w.write(new byte[] { 0, 3 }, 0, 2);
		assertFalse(w.seekToMark("none"));
		assertTrue(w.seekToMark("len"));
		w.write(7);
		w.rewind();
		w.setEnabled(false);
		w.write(5);
		w.setEnabled(true);
		w.write(4);
		w.close();
		assertFalse(w.isOpen());
		assertArrayEquals(new byte[] { 1, 0, 2, 7, 3, 4 }, Files.readAllBytes(f.toPath()));
	}
}
