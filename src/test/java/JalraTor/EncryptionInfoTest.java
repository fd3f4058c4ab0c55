package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class EncryptionInfoTest {

	private static final String KEY = "<xenc:EncryptedKey Id=\"k1\">"
		+ "<xenc:EncryptionMethod Algorithm=\"http://www.w3.org/2009/xmlenc11#rsa-oaep\">"
		+ "<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>"
		+ "<xenc11:MGF Algorithm=\"http://www.w3.org/2009/xmlenc11#mgf1sha256\"/>"
		+ "<xenc:OAEPparams>AQI=</xenc:OAEPparams></xenc:EncryptionMethod>"
		+ "<ds:KeyInfo><ds:KeyName>recipient</ds:KeyName></ds:KeyInfo>"
		+ "<xenc:CipherData><xenc:CipherValue>QUJD\n REVG</xenc:CipherValue></xenc:CipherData>"
		+ "<xenc:ReferenceList><xenc:DataReference URI=\"#d1\"/><xenc:DataReference URI=\"#d2\"/></xenc:ReferenceList>"
		+ "</xenc:EncryptedKey>";

	@Test
	void encryptedKeyGivesItsMethodKeyNameWrappedKeyAndReferences() {
		EncryptionInfo info = new EncryptionInfo();
		info.appendEncryptedElement(KEY, true);
		assertEquals("k1", info.id.getText());
		assertEquals("http://www.w3.org/2009/xmlenc11#rsa-oaep", info.encryptionMethod.getText());
		assertEquals("http://www.w3.org/2001/04/xmlenc#sha256", info.digestMethod.getText());
		assertEquals("http://www.w3.org/2009/xmlenc11#mgf1sha256", info.mgfAlgorithm.getText());
		assertEquals("AQI=", info.oaepParams.getText());
		assertEquals("recipient", info.keyInfo.keyName.getText());
		assertEquals("QUJDREVG", info.cipherValue.getText());
		assertEquals(1, info.referenceList.indexOf("d2"));
	}

	@Test
	void encryptedDataLeavesTheCipherValueToTheStreamAndBadXmlIsRefused() {
		EncryptionInfo info = new EncryptionInfo();
		info.appendEncryptedElement("<EncryptedData Id=\"d1\" Type=\"http://www.w3.org/2001/04/xmlenc#Element\">"
			+ "<CipherData><CipherValue>QUJD</CipherValue></CipherData></EncryptedData>", false);
		assertEquals("d1", info.id.getText());
		assertEquals("http://www.w3.org/2001/04/xmlenc#Element", info.type.getText());
		assertEquals("", info.cipherValue.getText());
		assertThrows(ProtocolException.class, () -> info.appendEncryptedElement("<EncryptedData>", false));
	}
}
