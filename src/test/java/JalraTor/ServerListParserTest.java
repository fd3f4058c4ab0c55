package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ServerListParserTest {

  @Test
  void serversWithoutAPortTakeTheDefault() throws Exception {
    ServerListParser parser = new ServerListParser("db1:6000, db2; [fe80::1]:7000,fe80::2", 5432);
    parser.parse();
    ServerAddress[] servers = parser.getServers();

    assertEquals(4, servers.length);
    assertEquals("db1", servers[0].name);
    assertEquals(6000, servers[0].index);
    assertEquals(5432, servers[1].index);
    assertEquals("fe80::1", servers[2].name);
    assertEquals(7000, servers[2].index);
    assertEquals("fe80::2", servers[3].name);
    assertEquals(5432, servers[3].index);
  }

  @Test
  void rejectsAServerWithoutAHostOrWithABadPort() {
    assertThrows(DataFormatException.class, () -> new ServerListParser(":80", 1).parse());
    assertThrows(DataFormatException.class, () -> new ServerListParser("db:x", 1).parse());
    assertThrows(DataFormatException.class, () -> new ServerListParser("[fe80::1", 1).parse());
  }
}
