package JalraTor;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DigestAuthenticatorTest {

	private static DigestAuthenticator challenged(String challenge) {
		DigestAuthenticator auth = new DigestAuthenticator();
		auth.setCredentials("Mufasa", "Circle Of Life");
		auth.setRequest("GET", "/dir/index.html", null);
		auth.parseChallenge(challenge);
		return auth;
	}

	@Test
	void responseWithoutQopIsTheMd5OfHa1NonceAndHa2() {
		String header = challenged("Digest realm=\"testrealm@host.com\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"")
				.buildAuthorization();
		assertTrue(header.contains("response=\"670fd8c2df070c60b045671b8b24ff02\""), header);
	}

	@Test
	void qopAuthSendsTheCountAsEightHexDigitsAndALowerCaseResponse() {
		DigestAuthenticator auth = challenged(
				"Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"");
		assertTrue(auth.buildAuthorization().contains("nc=00000001"));
		String second = auth.buildAuthorization();
		assertTrue(second.contains("qop=\"auth\"") && second.contains("nc=00000002"), second);
		assertTrue(second.matches(".*response=\"[0-9a-f]{32}\".*"), second);
	}

	@Test
	void algorithmOtherThanMd5IsRefused() {
		DigestAuthenticator auth = challenged(
				"Digest realm=\"r\", nonce=\"n\", algorithm=SHA-256");
		assertThrows(ProtocolException.class, auth::buildAuthorization);
	}
}
