package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Base64;
import org.junit.jupiter.api.Test;

class LineBufferTest {

  private static HttpMessage message(String strict) throws Exception {
    ResultRow row = (ResultRow) Proxy.newProxyInstance(ResultRow.class.getClassLoader(), new Class<?>[] { ResultRow.class },
        (proxy, method, args) -> method.getName().equals("getAttributeCount") ? 0
            : "__httpteststrict".equals(args[0]) ? strict : null);
    return new HttpMessage(row, null);
  }

  private static String encoded(String text) throws Exception {
    return "base64://" + Base64.getEncoder().encodeToString(text.getBytes("utf-8"));
  }

  @Test
  void splitsOnTheLineEndsTheTextHoldsUnlessStrict() throws Exception {
    LineBuffer buffer = new LineBuffer();
    buffer.load(encoded("GET /a\nHost: b"), message(null));
    assertEquals("\n", buffer.lineSeparator);
    assertArrayEquals(new String[] { "GET /a", "Host: b" }, buffer.lines);

    buffer.reset();
    buffer.load(encoded("GET /a\nHost: b"), message("true"));
    assertEquals("\r\n", buffer.lineSeparator);
    assertEquals(1, buffer.lines.length);
  }

  @Test
  void decodesBase64TextAndKeepsTheFirstLoadUntilReset() throws Exception {
    LineBuffer buffer = new LineBuffer();
    String text = encoded("one\r\ntwo");
    buffer.load(text, message(null));
    buffer.load(encoded("other"), message(null));
    assertArrayEquals(new String[] { "one", "two" }, buffer.lines);
    assertEquals(text, buffer.source);
  }
}
