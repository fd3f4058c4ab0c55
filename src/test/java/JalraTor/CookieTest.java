package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CookieTest {

	@Test
	void aSetCookieHeaderGivesItsNameValueAndAttributes() {
		Cookie cookie = Cookie.parseCookie("sid=\"a;b\"; Path=/app; Secure");
		assertEquals("sid", cookie.getName());
		assertEquals("a;b", cookie.getValue());
		assertEquals("/app", cookie.getPath());
		assertEquals("", cookie.getDomain());
		assertEquals(true, cookie.isSecure());
	}

	@Test
	void anEmptyHeaderGivesNoCookie() {
		assertNull(Cookie.parseCookie(" ; "));
	}
}
