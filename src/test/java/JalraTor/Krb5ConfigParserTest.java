package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Krb5ConfigParserTest {

  @Test
  void buildsTheSectionsRealmsAndTheirKdcs(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("krb5.conf");
    Files.write(file, ("# comment\n[libdefaults]\n  default_realm = EXAMPLE.COM\n\n"
        + "[realms]\n  EXAMPLE.COM = {\n    kdc = kdc1.example.com:88\n    kdc = kdc2.example.com\n"
        + "    master_kdc = kdc0.example.com\n  }\n  OTHER.ORG = {\n    kdc = kdc.other.org\n  }\n").getBytes(StandardCharsets.UTF_8));
    NodeTreeBuilder root = new NodeTreeBuilder();
    new Krb5ConfigParser(root).parse(file.toString());

    ConfigValue realm = root.findRoot("libdefaults").getValues().get(0);
    assertEquals("default_realm", realm.getName());
    assertEquals("EXAMPLE.COM", realm.getValue());
    ConfigNode2 realms = root.findRoot("realms");
    assertEquals(2, realms.getChildren().size());
    ArrayList<String> kdcs = new ArrayList<String>();
    realms.collectValues("EXAMPLE.COM", "kdc", kdcs);
    realms.collectValues("EXAMPLE.COM", "master_kdc", kdcs);
    assertEquals("[kdc1.example.com:88, kdc2.example.com, kdc0.example.com]", kdcs.toString());
  }

  @Test
  void rejectsALineOutsideASectionAndAnUnbalancedBrace(@TempDir Path dir) throws Exception {
    Path outside = dir.resolve("a.conf");
    Files.write(outside, "default_realm = X\n".getBytes(StandardCharsets.UTF_8));
    assertThrows(ConnectorException.class, () -> new Krb5ConfigParser(new NodeTreeBuilder()).parse(outside.toString()));
    Path brace = dir.resolve("b.conf");
    Files.write(brace, "[realms]\n}\n".getBytes(StandardCharsets.UTF_8));
    assertThrows(ConnectorException.class, () -> new Krb5ConfigParser(new NodeTreeBuilder()).parse(brace.toString()));
  }
}
