package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OAuthRequestFilterTest {

  @Test
  void masksTheNamedValuesInTheFormOfTheContentType() {
    OAuthRequestFilter filter = new OAuthRequestFilter();
    filter.addHeaderName("access_token");

    assertEquals("{\"access_token\": \"******\", \"n\": 1}",
        filter.transform("{\"access_token\": \"abc\", \"n\": 1}", "application/json"));
    assertEquals("<x><access_token>******</access_token></x>",
        filter.transform("<x><access_token>abc</access_token></x>", "text/xml"));
    assertEquals("Host: h\r\naccess_token: ******\r\n",
        filter.transform("Host: h\r\naccess_token: abc\r\n", null));
  }

  @Test
  void masksTheTextBetweenDelimiters() {
    assertEquals("pw=<******> and <******>", new SensitiveDataMasker("<", ">").mask("pw=<secret1> and <s2>"));
  }
}
