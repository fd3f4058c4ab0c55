package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class OcspRequestorTest {

	// A self-signed EC certificate, "CN=Test CA,O=Example".
	private static final String CA = "MIIBYTCCAQigAwIBAgIJAIvjuwA9oGlIMAoGCCqGSM49BAMCMCQxEDAOBgNVBAoTB0V4YW1wbGUxEDAOBgNVBAMTB1Rl"
			+ "c3QgQ0EwIBcNMjYxMjEyMjM1NzQ3WhgPMjEyNjExMTgyMzU3NDdaMCQxEDAOBgNVBAoTB0V4YW1wbGUxEDAOBgNVBAMT"
			+ "B1Rlc3QgQ0EwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAS5YKh9HEgQlFL5W6dsao4ouGRrd9oPe0BhTLsMb41VZS/A"
			+ "I4gaGsXlRs2xI8f3uPbyLhZX0Wi0q9sAtcLXjIH8oyEwHzAdBgNVHQ4EFgQUvFagu7n9VXmjhf7vBsM8PZjNH2YwCgYI"
			+ "KoZIzj0EAwIDRwAwRAIgIF2v8MkvyFSAEgx+P6hSEl+Y4ih/lOdXMRk4kdYnTNYCIAf7BG7TDffaWgBVM+XEc9+K62Jv"
			+ "xwu43xyt5Zoa/aSn";

	@Test
	void certIdHashesTheIssuerNameAndKeyBitsAndCarriesTheSerial() throws Exception {
		byte[] der = Base64.getDecoder().decode(CA);
		X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		OcspRequestor requestor = new OcspRequestor();
		requestor.setRequestorKey(der);
		requestor.addRequest(der);

		// OCSPRequest / TBSRequest / requestList / Request / CertID
		DerWriter certId = new DerWriter(requestor.encodeRequest()).getChild(0).getChild(0).getChild(0).getChild(0);

		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		byte[] keyBits = new DerWriter(x509.getPublicKey().getEncoded()).getChild(1).getBitString();
		assertEquals("1.3.14.3.2.26", certId.getChild(0).getChild(0).getOidString());
		assertArrayEquals(sha1.digest(x509.getSubjectX500Principal().getEncoded()), certId.getChild(1).getContent());
		assertArrayEquals(sha1.digest(keyBits), certId.getChild(2).getContent());
		assertEquals(2, certId.getChild(3).getTag());
		assertArrayEquals(x509.getSerialNumber().toByteArray(), certId.getChild(3).getContent());
	}

	@Test
	void signedRequestNestsTheSignatureInsideTheOuterSequence() throws Exception {
		Certificate2 signer = new Certificate2(3, Base64.getDecoder().decode(SignerInfoTest.STORE), "changeit", "*", "changeit");
		OcspRequestor requestor = new OcspRequestor();
		requestor.setRequestorKey(signer.getEncoded());
		requestor.addRequest(signer.getEncoded());
		java.lang.reflect.Field field = OcspRequestor.class.getDeclaredField("signerCertificate");
		field.setAccessible(true);
		field.set(requestor, signer);

		// OCSPRequest / [0] / Signature / [0] / SEQUENCE OF Certificate
		DerWriter signature = new DerWriter(requestor.encodeRequest()).getChild(1).getChild(0);
		assertArrayEquals(signer.getEncoded(), signature.getChild(2).getChild(0).getChild(0).getEncoded());
	}

	@Test
	void signedRequestNamesTheSignatureAlgorithmItsSignatureVerifiesWith() throws Exception {
		Certificate2 signer = new Certificate2(3, Base64.getDecoder().decode(SignerInfoTest.STORE), "changeit", "*", "changeit");
		OcspRequestor requestor = new OcspRequestor();
		requestor.setRequestorKey(signer.getEncoded());
		requestor.addRequest(signer.getEncoded());
		java.lang.reflect.Field field = OcspRequestor.class.getDeclaredField("signerCertificate");
		field.setAccessible(true);
		field.set(requestor, signer);

		DerWriter request = new DerWriter(requestor.encodeRequest());
		DerWriter signature = request.getChild(1).getChild(0);
		String algorithm = signature.getChild(0).getChild(0).getOidString();
		assertEquals("1.2.840.10045.4.3.2", algorithm);
		CertificateUtil.verifySignature(signature.getChild(1).getEncoded(), request.getChild(0).getEncoded(), algorithm, signer);
	}

	@Test
	void revokedResponseKeepsItsReasonAndReadsThisUpdateFromTheSingleResponse() throws Exception {
		Certificate2 ca = new Certificate2(3, Base64.getDecoder().decode(SignerInfoTest.STORE), "changeit", "*", "changeit");
		OcspRequestor requestor = new OcspRequestor();
		requestor.setRequestorKey(ca.getEncoded());
		requestor.addRequest(ca.getEncoded());
		byte[] certId = new DerWriter(requestor.encodeRequest()).getChild(0).getChild(0).getChild(0).getChild(0).getEncoded();

		DerWriter tbs = new DerWriter();
		tbs.beginSequence();
		tbs.beginTagged(0xA2);
		tbs.addOctetString(new byte[20]);
		tbs.endSequence();
		tbs.write("20260101000000Z".getBytes(), 0x18);
		tbs.beginSequence();
		tbs.beginSequence(); // SingleResponse
		tbs.write(certId);
		tbs.beginTagged(0xA1); // revoked
		tbs.write("20250601000000Z".getBytes(), 0x18);
		tbs.beginTagged(0xA0);
		tbs.write(new byte[] { 1 }, 0x0A); // keyCompromise
		tbs.endSequence();
		tbs.endSequence();
		tbs.write("20251231000000Z".getBytes(), 0x18); // thisUpdate
		tbs.finish();
		java.security.Signature signer = java.security.Signature.getInstance("SHA256withECDSA");
		signer.initSign(ca.getPrivateKey());
		signer.update(tbs.toByteArray());

		DerWriter basic = new DerWriter();
		basic.beginSequence();
		basic.write(tbs.toByteArray());
		basic.beginSequence();
		basic.writeOid("1.2.840.10045.4.3.2");
		basic.endSequence();
		basic.write(ByteUtil.concat(new byte[1], signer.sign()), 0x03);
		basic.endSequence();
		DerWriter response = new DerWriter();
		response.beginSequence();
		response.write(new byte[] { 0 }, 0x0A);
		response.beginTagged(0xA0);
		response.beginSequence();
		response.writeOid("1.3.6.1.5.5.7.48.1.1");
		response.addOctetString(basic.toByteArray());
		response.finish();

		requestor.decodeResponse(response.toByteArray());
		OcspSingleResponse single = (OcspSingleResponse) requestor.getSingleResponses().get(0);
		assertEquals(1, single.certStatus);
		assertEquals("20250601000000Z", single.revocationTime);
		assertEquals(1, single.revocationReason);
		assertEquals("20251231000000Z", single.thisUpdate);
	}
}
