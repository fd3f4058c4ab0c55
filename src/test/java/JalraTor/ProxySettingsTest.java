package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProxySettingsTest {

	@Test
	void basicHeaderIsBuiltOnlyFromAUserAndAPassword() {
		ProxySettings proxy = new ProxySettings("proxy.example", 8080);
		assertEquals("", proxy.getAuthHeader());
		proxy.setUser("u");
		assertEquals("", proxy.getAuthHeader());
		proxy.setPassword("p");
		assertEquals("Basic dTpw", proxy.getAuthHeader());
	}
}
