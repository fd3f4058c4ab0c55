package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OperatorDefTest {

  private static final OperatorDef SELECT =
      new OperatorDef("select", "rsb:select", "api:select", null, "switch");

  @Test
  void keywordNameFollowsTheElementPrefix() {
    assertEquals("api:select", SELECT.buildKey(new XmlNode(null, "api", "select")));
    assertEquals("rsb:select", SELECT.buildKey(null));
    assertEquals("xyz:select", SELECT.buildKey(new XmlNode(null, "xyz", "switch")));
    assertEquals("arc:switch", SELECT.buildKey(new XmlNode(null, "arc", "switch")));
    assertNull(SELECT.resolveKey("arc:select"));
  }

  @Test
  void namesMatchTheDefaultOrAnAliasIgnoringCase() {
    assertTrue(SELECT.matches("SELECT"));
    assertTrue(SELECT.matches("Switch"));
    assertFalse(SELECT.matches("case"));
    assertFalse(SELECT.matches(null));
    assertEquals("api:finally", OperatorDef.withPrefix("api:try", "finally"));
    assertEquals("rsb:finally", OperatorDef.withPrefix("try", "finally"));
  }
}
