package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheStreamTest {

  @Test
  void outputIsStoredInTheFileNamedWhenTheStreamCloses(@TempDir Path dir) throws Exception {
    File first = dir.resolve("first.html").toFile();
    File chosen = dir.resolve("chosen.html").toFile();
    CacheStream cache = new CacheStream(first.getPath(), "k");
    cache.write("<p>".getBytes(StandardCharsets.UTF_8));
    cache.setFile(chosen.getPath());
    cache.write('x');
    cache.close();

    assertFalse(first.exists());
    assertEquals("<p>x", new String(Files.readAllBytes(chosen.toPath()), StandardCharsets.UTF_8));

    CacheStream unnamed = new CacheStream(null, null);
    unnamed.write(1);
    unnamed.close();
    assertEquals(1, dir.toFile().list().length);
  }
}
