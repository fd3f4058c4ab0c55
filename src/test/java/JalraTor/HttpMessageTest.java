package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class HttpMessageTest {

  /** A row of connection properties; a multi-valued property holds its values split on '|'. */
  private static ResultRow row(String... pairs) {
    Map<String, String> values = new HashMap<String, String>();
    for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
    return (ResultRow) Proxy.newProxyInstance(ResultRow.class.getClassLoader(), new Class<?>[] { ResultRow.class },
        (proxy, method, args) -> {
          String value = values.get((String) args[0]);
          switch (method.getName()) {
            case "getAttributeCount": return value == null ? 0 : value.split("\\|").length;
            case "getAttribute": case "getAttributeAt": return args.length == 1 || value == null ? value : value.split("\\|")[(Integer) args[1]];
            default: throw new UnsupportedOperationException(method.getName());
          }
        });
  }

  @Test
  void buildsOneErrorRuleForEachRetryPathWithTheSharedRetrySettings() throws Exception {
    HttpMessage message = new HttpMessage(row(
        ConnectionPropertyNames.ERROR_RETRY_PATH, "/error/code, /error/message",
        ConnectionPropertyNames.ERROR_RETRY_VALUE, "429",
        ConnectionPropertyNames.RETRY_MATCH, "CONTAINS",
        ConnectionPropertyNames.ERROR_MAX_REQUEST_RETRIES, "3",
        ConnectionPropertyNames.ERROR_RETRY_WAIT_TIME, "250",
        ConnectionPropertyNames.ERROR_CODE_PATH, "/error/code"), null);

    assertEquals(2, message.getErrorRules().size());
    ConnectionException rule = message.getErrorRules().get(1);
    assertEquals("/error/message", rule.getPath());
    assertEquals("429", rule.getValue());
    assertEquals("CONTAINS", rule.getOperator());
    ConnectionException failure = new ConnectionException("429", "Too many requests");
    failure.setCause(rule);
    assertEquals(3, failure.getMaximumRequests());
    assertEquals(250, failure.getRetryWaitTimeMs());
    assertEquals("/error/code", message.getErrorPaths().get(0));
    assertTrue(message.getValuePaths().isEmpty());
  }

  @Test
  void readsHeadersOptionsAndStatusCodes() throws Exception {
    HttpMessage message = new HttpMessage(row(
        ConnectionPropertyNames.HEADER_NAME, "Content-Encoding|X-Id",
        ConnectionPropertyNames.HEADER_VALUE, "gzip|7",
        "other", "PreAuthenticate = True;AllowGETwithPostData=true",
        ConnectionPropertyNames.RETRY_STATUS_CODES, "429, 503"), null);

    assertEquals("gzip", message.getHeader("content-encoding"));
    assertTrue(message.hasOption("PreAuthenticate=true"));
    assertTrue(message.sendBodyWithGet());
    assertFalse(message.useInternalKerberos());
    assertArrayEquals(new int[] { 429, 503 }, message.getErrorStatusCodes());
    assertTrue(message.isTextContentType("application/json; charset=utf-8"));
    assertFalse(message.isTextContentType("application/octet-stream"));
  }

  @Test
  void rejectsANumberThatDoesNotParse() {
    assertThrows(DataFormatException.class,
        () -> new HttpMessage(row(ConnectionPropertyNames.ERROR_MAX_REQUEST_RETRIES, "three"), null));
  }
}
