package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CertificateParserTest {

	/** A self-signed EC certificate for CN=test.example with two DNS alternative names. */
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

	@Test
	void parsePemGivesTheFieldsAndThumbprintOfTheCertificate() throws Exception {
		List<byte[]> seen = new ArrayList<byte[]>();
		CertificateParser collect = new CertificateParser(new CertificateSinkAdapter(seen));
		collect.setPem(PEM + PEM);
		collect.finish();
		assertEquals(2, seen.size());

		CertificateParser cp = new CertificateParser();
		cp.parse(seen.get(0));
		assertEquals("O=Acme, CN=test.example", cp.getSubject());
		assertEquals("test.example, alt.example", cp.getSubjectAltNames());
		assertEquals("C8AD85AED0282672BF2DD04A56E9F561A4FC56C7", cp.getSha1Thumbprint());
		assertEquals("5874f1ade7f59c5a42194b2c14cbe87e96be9ca3", cp.getSerialNum());
	}

	@Test
	void dataThatIsNoCertificateIsRefused() {
		CertificateParser cp = new CertificateParser();
		assertThrows(ConnectorException.class, () -> cp.parse(new byte[] { 1, 2, 3 }));
		assertEquals("", cp.getSha1Thumbprint());
	}

	private static final class CertificateSinkAdapter implements CertificateSink {
		private final List<byte[]> seen;

		CertificateSinkAdapter(List<byte[]> seen) {
			this.seen = seen;
		}

		public void handleCertificateWithFlag(byte[] cert, String issuer, String serial, String id, boolean flag) {
			seen.add(cert);
		}

		public void handleText(String text) {
		}

		public void handleCode(int errorCode, String errorDetails) {
		}

		public void handleMessage(int remoteFlag, String msgType, String msgValue) {
		}

		public void handleErrorDetails(String name, int dominantValue, String message, int mask) {
		}

		public void handleCertificate(byte[] cert, String issuer, String serial, String id, int usage, int count) {
		}
	}
}
