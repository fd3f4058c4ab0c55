package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class LdapFilterParserTest {

  private static String parse(String filter) {
    byte[] bytes = filter.getBytes(StandardCharsets.US_ASCII);
    return ByteUtil.toHex(new LdapFilterParser(bytes, 0).getParsedFilter().toByteArray());
  }

  @Test
  void escapedAsteriskStaysAnEqualityValueWhileABareOneMakesSubstrings() {
    assertEquals("A3090402636E0403612A62", parse("(cn=a\\2ab)"));
    assertEquals("A40C0402636E3006800161820162", parse("(cn=a*b)"));
  }

  @Test
  void extensibleMatchWithDnFlagAndNoMatchingRuleIsEncoded() {
    assertEquals("A90D8202636E83044A6F686E8401FF", parse("(cn:dn:=John)"));
  }
}
