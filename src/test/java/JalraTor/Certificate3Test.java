package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class Certificate3Test {

	/** A self-signed P-256 certificate for CN=streams-test, made with openssl. */
	private static final byte[] CERT = Base64.getDecoder().decode(
			"MIIBgzCCASmgAwIBAgIUTTyZutJVLykn8JGEa+5DsEQfvwowCgYIKoZIzj0EAwIwFzEVMBMGA1UEAwwMc3RyZWFtcy10ZXN0MB4XDTI2MTIxMjE4Mzk0M1oXDTM2MTIwOTE4Mzk0M1owFzEVMBMGA1UEAwwMc3RyZWFtcy10ZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE767UeZ9Etx1CTYQq4T87qYOzBH2FGnS8RqUeevhModxodyjBq5OBgxVqVkyYHaNUlYsoMHxqEu4AD2bT4cycwKNTMFEwHQYDVR0OBBYEFPKS2GS0EMBeXsZKAzvxd/J+qzzrMB8GA1UdIwQYMBaAFPKS2GS0EMBeXsZKAzvxd/J+qzzrMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIhAPNF3+KYvxg2tsPO5QSMEUAuTma2CR4JxrltaldyHl2dAiBBFftU9LybWO+D3tnz0fKFA+sBOCVwxu46MTdT9tQK2w==");

	@Test
	void decodedCertificateIsWrittenBackAsItWasRead() {
		Certificate3 cert = new Certificate3();
		cert.decode(CERT);
		DerWriter out = new DerWriter();
		cert.writeTo(out);
		assertArrayEquals(CERT, out.toByteArray());
	}

	@Test
	void reencodedTbsKeepsItsExtensionsInsideItsSequence() throws Exception {
		Certificate3 cert = new Certificate3();
		cert.decode(CERT);
		DerWriter out = new DerWriter();
		cert.certificate.tbsCertificate.encodeTo(out);
		assertArrayEquals(CertificateUtil2.parseCertificate(CERT).getTBSCertificate(), out.toByteArray());
	}

	@Test
	void certificateSetWrapsItsCertificatesInOneSet() {
		Certificate3 cert = new Certificate3();
		cert.decode(CERT);
		CertificateSetElement set = new CertificateSetElement();
		set.addChild(cert);
		set.addChild(cert);
		DerWriter out = new DerWriter();
		set.encodeTo(out);
		DerWriter read = new DerWriter(out.toByteArray());
		assertEquals(0x31, read.getTag());
		assertEquals(2, read.getChildCount());
		assertArrayEquals(CERT, read.getChild(1).getEncoded());
	}

	@Test
	void cutCertificateIsRefused() {
		assertThrows(ProtocolException.class, () -> new Certificate3().decode(Arrays.copyOf(CERT, CERT.length - 10)));
	}
}
