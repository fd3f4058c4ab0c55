package JalraTor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CertificateUtil2Test {

	/** A self-signed EC certificate for CN=test.example. */
	private static final String PEM = ""
			+ "-----BEGIN CERTIFICATE-----\n"
			+ "MIIByDCCAW2gAwIBAgIUWHTxref1nFpCGUssFMvofpa+nKMwCgYIKoZIzj0EAwIw\n"
			+ "JjEVMBMGA1UEAwwMdGVzdC5leGFtcGxlMQ0wCwYDVQQKDARBY21lMB4XDTI2MTIx\n"
			+ "MjE4MjI1N1oXDTM2MTIwOTE4MjI1N1owJjEVMBMGA1UEAwwMdGVzdC5leGFtcGxl\n"
			+ "MQ0wCwYDVQQKDARBY21lMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAECdmdPH4P\n"
			+ "b9G2fu95driYqh0iXH8zeRMAQYUJzyd9z1gfGRSD0pvk26/d3HLtYB9cylwdOsoK\n"
			+ "Uw7DB2j9jdPGJqN5MHcwHQYDVR0OBBYEFH4Sac3nzJa5YT+TLD2CEDIq1diXMB8G\n"
			+ "A1UdIwQYMBaAFH4Sac3nzJa5YT+TLD2CEDIq1diXMA8GA1UdEwEB/wQFMAMBAf8w\n"
			+ "JAYDVR0RBB0wG4IMdGVzdC5leGFtcGxlggthbHQuZXhhbXBsZTAKBggqhkjOPQQD\n"
			+ "AgNJADBGAiEAqHR6O+b0djVA4el439jlzDLxUte7/wjO9gr0LO+xl5YCIQCzRtBv\n"
			+ "9slXf20lrMRysMwXaWhhuZ37ZhvZrUka5fARAQ==\n"
			+ "-----END CERTIFICATE-----\n";

	/** Another self-signed EC certificate, for CN=other.example. */
	private static final String OTHER = ""
			+ "-----BEGIN CERTIFICATE-----\n"
			+ "MIIBhjCCASugAwIBAgIUbIBbRgxvT8y4M8pkmOQr3dFae2AwCgYIKoZIzj0EAwIw\n"
			+ "GDEWMBQGA1UEAwwNb3RoZXIuZXhhbXBsZTAeFw0yNjEyMTIxOTU4MzNaFw0zNjEy\n"
			+ "MDkxOTU4MzNaMBgxFjAUBgNVBAMMDW90aGVyLmV4YW1wbGUwWTATBgcqhkjOPQIB\n"
			+ "BggqhkjOPQMBBwNCAAS6b1h+Vc5vCs9ES5/SH2uX6SYHQBs3t33b319qhQKdGwHj\n"
			+ "YP5IjUW7ZN982Z/CzkqxEisR91RARqNG+TJRSB17o1MwUTAdBgNVHQ4EFgQU1oEj\n"
			+ "jMJv2gia8TJuDTmvNA+jdTgwHwYDVR0jBBgwFoAU1oEjjMJv2gia8TJuDTmvNA+j\n"
			+ "dTgwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEAznSclnXoTPQO\n"
			+ "1maqRFisXEZdim2LfauVude6WZw5dKgCIQChBvvLo3NwpTZoPqYwAAtCL2FrYc9R\n"
			+ "3uUJ30ehoU1UqQ==\n"
			+ "-----END CERTIFICATE-----\n";

	@Test
	void aCertificateIsSignedOnlyByTheKeyOfItsIssuer() {
		byte[] self = PEM.getBytes(StandardCharsets.US_ASCII);
		byte[] other = OTHER.getBytes(StandardCharsets.US_ASCII);
		assertTrue(CertificateUtil2.isSignedBy(self, self));
		assertFalse(CertificateUtil2.isSignedBy(self, other));
		assertThrows(ProtocolException.class, () -> CertificateUtil2.parseCertificate(new byte[] {48, 3, 1}));
	}
}
