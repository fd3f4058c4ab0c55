package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TicketCacheFinderTest {

  /** The start of an MIT version 4 cache: an empty header and the default principal. */
  private static byte[] cache(String realm, String... names) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(0x0504);
    out.writeShort(0);
    out.writeInt(1);
    out.writeInt(names.length);
    out.writeInt(realm.length());
    out.write(realm.getBytes(StandardCharsets.UTF_8));
    for (String name : names) {
      out.writeInt(name.length());
      out.write(name.getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  @Test
  void findsTheCacheOfTheServiceRealmAndUser(@TempDir Path dir) throws Exception {
    Files.write(dir.resolve("tktA"), cache("OTHER.ORG", "alice"));
    Files.write(dir.resolve("tktB"), cache("EXAMPLE.COM", "bob"));
    Files.write(dir.resolve("tktC"), cache("EXAMPLE.COM", "alice"));
    Files.write(dir.resolve("primary"), "tktC\n".getBytes(StandardCharsets.UTF_8));

    assertEquals(dir.resolve("tktC").toString(), TicketCacheFinder.find("DIR:" + dir, "EXAMPLE.COM", null));
    assertEquals(dir.resolve("tktB").toString(), TicketCacheFinder.find(dir.toString(), "example.com", "bob@EXAMPLE.COM"));
    assertNull(TicketCacheFinder.find("DIR::" + dir.resolve("tktA"), "EXAMPLE.COM", "alice"));
  }
}
