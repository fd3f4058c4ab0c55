package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class SignerInfoTest {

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
