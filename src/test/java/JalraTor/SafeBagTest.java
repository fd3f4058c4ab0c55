package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SafeBagTest {

	private static byte[] certBag(byte[] certificate, byte[] attributes) {
		return certBag("1.2.840.113549.1.9.22.1", new ByteArrayElement(certificate), attributes);
	}

	private static byte[] certBag(String certificateType, BerElement certificate, byte[] attributes) {
		Pkcs12CertBag cms = new Pkcs12CertBag();
		cms.certId.value = certificateType;
		cms.certValue.nextBlock = certificate;
		SafeBag bag = new SafeBag();
		bag.bagId.value = "1.2.840.113549.1.12.10.1.3";
		bag.bagValue.nextBlock = cms;
		if (attributes != null) {
			bag.bagAttributes.setPresent(true);
			bag.bagAttributes.content = attributes;
		}
		DerWriter out = new DerWriter();
		bag.encodeTo(out);
		return out.toByteArray();
	}

	@Test
	void certBagDecodesBackWithItsOptionalAttributes() {
		byte[] certificate = { 0x30, 0x03, 0x02, 0x01, 0x07 };
		byte[] attributes = { 0x30, 0x03, 0x06, 0x01, 0x2A };
		SafeBag bag = new SafeBag();
		bag.decode(certBag(certificate, attributes));
		Pkcs12CertBag cms = (Pkcs12CertBag) bag.bagValue.nextBlock;
		assertEquals("1.2.840.113549.1.9.22.1", cms.certId.value);
		assertArrayEquals(certificate, ((ByteArrayElement) cms.certValue.nextBlock).content);
		assertTrue(bag.bagAttributes.isPresent());
		assertArrayEquals(attributes, bag.bagAttributes.content);

		SafeBag bare = new SafeBag();
		bare.decode(certBag(certificate, null));
		assertFalse(bare.bagAttributes.isPresent());
		assertTrue(bare.finished);
	}

	@Test
	void aCertBagOfAnotherCertificateTypeIsReadPastAndTheNextBagStillDecodes() {
		ByteArrayElement sdsi = new ByteArrayElement("sdsi".getBytes());
		sdsi.expectedTag = 22;
		DerWriter both = new DerWriter();
		both.write(certBag("1.2.840.113549.1.9.22.2", sdsi, null));
		both.write(certBag(new byte[] { 2, 2 }, null));
		both.wrap(0x30);
		SafeContentsSeq safes = new SafeContentsSeq();
		safes.decode(both.toByteArray());
		assertEquals(2, safes.childCount());
		Pkcs12CertBag x509 = (Pkcs12CertBag) ((SafeBag) safes.childAt(1)).bagValue.nextBlock;
		assertArrayEquals(new byte[] { 2, 2 }, ((ByteArrayElement) x509.certValue.nextBlock).content);
	}

	@Test
	void safeContentsHoldBagsInOrderAndEncodeBackTheSame() {
		DerWriter both = new DerWriter();
		both.write(certBag(new byte[] { 1 }, null));
		both.write(certBag(new byte[] { 2, 2 }, new byte[] { 0x05, 0x00 }));
		both.wrap(0x30);
		byte[] encoded = both.toByteArray();
		SafeContentsSeq safes = new SafeContentsSeq();
		safes.decode(encoded);
		assertEquals(2, safes.childCount());
		assertTrue(((SafeBag) safes.childAt(1)).bagAttributes.isPresent());
		DerWriter again = new DerWriter();
		safes.encodeTo(again);
		assertArrayEquals(encoded, again.toByteArray());
	}
}
