package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class SignerInfoTest {

	// A PKCS #12 store (password "changeit") holding an EC key and its self-signed certificate.
	static final String STORE = "MIIECAIBAzCCA7IGCSqGSIb3DQEHAaCCA6MEggOfMIIDmzCCASIGCSqGSIb3DQEHAaCCARMEggEPMIIBCzCCAQcGCyqGSIb3"
			+ "DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBTv770oT07jb3xFqGXcQIhEZPH8zQICJxACASAw"
			+ "DAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEED2R3TCeOl5hV3FnVn0ECMEUA9JgR8pklqqL1x+kIbsBQLhN99fiK1pAMke"
			+ "nTUwXs1I3wgGQaNmmDQmuuF06SS1hXVtd2ksT0lltloIr0yFA9NcuNoCqawsWhBhvE7MsxMHMTgwEwYJKoZIhvcNAQkUMQYe"
			+ "BABjAGEwIQYJKoZIhvcNAQkVMRQEElRpbWUgMTc5NzExOTg2NzY3NzCCAnEGCSqGSIb3DQEHBqCCAmIwggJeAgEAMIICVwYJ"
			+ "KoZIhvcNAQcBMGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBQMwSUVE1NjqbtvnzBga7uZrhkcwgICJxACASAwDAYI"
			+ "KoZIhvcNAgkFADAdBglghkgBZQMEASoEEGMrFSfs9cmaX1aHmJ58rG6AggHg+xFBkKMyyqVlBU4kGUlZm7SyAreB4RKjAXQw"
			+ "i8TdhK6bAGhhldG+ePq1l4OEyg9IuEjT5iK4bqXfo8VH6d2qftv80IG3f3sPr5h0JwRrBBrTh2XCaeJIuQa5TS4pjK4wvpK/"
			+ "wYjAys+D6G42eyBHTil7zP0rMhzOeY7YJ5TqSHsFl70CI59bsnA3Kr2mgY0TcvYKNFHMCaAZk+DwIPNc0kJHFVE2ujCyyYUr"
			+ "yj2+yURQuejiclqMQxuMWyNxLV348VOhkCbRTnd98H5PFf7SxRzr0eE2cfajBz2f2+kkwdjhd5whZ2lyf+RjMHDFpj2+0/WZ"
			+ "3duBpTzbm/rbnRnH3B3qHDCUURR059wLidhCq4btrXHeAbw+C8LXggICsydIgvASChnGXYM7QI80Vo0Dy5LFNo/mTptjHVy6"
			+ "GyjbCCXxsA40uZJlWqenRSqiSxvbCxPkQeo6j++tevAe8QolR8Xry/TiOv+bGyQXsMoo/yOvZzQvguwSd3f5lijhwwseOfzU"
			+ "qWvBYXJXGlPL99gHKuxkJmHRJfWvHX26VYMfoNDSklQ7PqMUme896o+FfKXeZepbrM41JJnWBTU6LvH3Q8IWsaz7gUxdC+Xb"
			+ "7W8Zd+1IfwA+AIUWsRpf5m2WmGkNME0wMTANBglghkgBZQMEAgEFAAQg5599wCdK08QKi+0APV0yltTZDFY1YuM4tNoE7avV"
			+ "MWMEFMe57RipdYheUvVus+JMqBHCyjfAAgInEA==";

	@Test
	void signedAttributesCarryASignatureTheCertificateVerifies() throws Exception {
		Certificate2 certificate = new Certificate2(3, Base64.getDecoder().decode(STORE), "changeit", "*", "changeit");
		X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("hello".getBytes(StandardCharsets.US_ASCII));

		SignerInfo info = SignedMimeStream.buildSignerInfo(digest, SignedMimeStream.digestAlgorithmFor(4), true,
				SignedMimeStream.buildCertificateIdentifier(certificate), certificate, false, false, 0, "");
		DerWriter encoded = new DerWriter(encode(info));

		DerWriter issuerAndSerial = encoded.getChild(1);
		assertArrayEquals(x509.getIssuerX500Principal().getEncoded(), issuerAndSerial.getChild(0).getEncoded());
		assertArrayEquals(x509.getSerialNumber().toByteArray(), issuerAndSerial.getChild(1).getContent());
		byte[] signedAttributes = encoded.getChild(3).getEncoded().clone();
		signedAttributes[0] = 0x31;
		Signature verifier = Signature.getInstance("SHA256withECDSA");
		verifier.initVerify(x509.getPublicKey());
		verifier.update(signedAttributes);
		assertTrue(verifier.verify(encoded.getChild(5).getContent()));
	}

	private static SignerInfo signerInfo(int version) {
		SignerInfo info = new SignerInfo();
		info.version.value = version;
		info.digestAlgorithm.algorithm.value = "1.2.3";
		info.signatureAlgorithm.algorithm.value = "1.2.4";
		info.signature.content = new byte[] { 9 };
		return info;
	}

	private static byte[] encode(BerElement element) {
		DerWriter out = new DerWriter();
		element.encodeTo(out);
		return out.toByteArray();
	}

	@Test
	void versionThreeNamesTheSignerByItsKeyIdentifier() {
		SignerInfo info = signerInfo(3);
		info.subjectKeyId.content = new byte[] { 1, 2, 3 };
		info.issuerAndSerial.serialNumber.content = new byte[] { 5 };

		assertArrayEquals(new byte[] { 0x30, 0x1B, 0x02, 0x01, 0x03, (byte) 0x80, 0x03, 1, 2, 3,
				0x30, 0x06, 0x06, 0x02, 0x2A, 0x03, 0x05, 0x00,
				0x30, 0x06, 0x06, 0x02, 0x2A, 0x04, 0x05, 0x00, 0x04, 0x01, 0x09 }, encode(info));
	}

	@Test
	void otherVersionsNameIssuerAndSerialAndCarryPresentSignedAttributes() {
		SignerInfo info = signerInfo(1);
		info.subjectKeyId.content = new byte[] { 1, 2, 3 };
		info.issuerAndSerial.issuer.bytes = new byte[] { 0x30, 0x00 };
		info.issuerAndSerial.serialNumber.content = new byte[] { 5 };
		info.signedAttributes.add(new ByteArrayElement(new byte[] { 7 }));
		info.signedAttributes.setPresent(true);

		assertArrayEquals(new byte[] { (byte) 0xA0, 0x03, 0x04, 0x01, 0x07 }, info.signedAttributes.encode());
		assertArrayEquals(new byte[] { 0x30, 0x22, 0x02, 0x01, 0x01, 0x30, 0x05, 0x30, 0x00, 0x02, 0x01, 0x05,
				0x30, 0x06, 0x06, 0x02, 0x2A, 0x03, 0x05, 0x00, (byte) 0xA0, 0x03, 0x04, 0x01, 0x07,
				0x30, 0x06, 0x06, 0x02, 0x2A, 0x04, 0x05, 0x00, 0x04, 0x01, 0x09 }, encode(info));
	}
}
