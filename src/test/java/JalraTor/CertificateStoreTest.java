package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class CertificateStoreTest {

	@Test
	void aNameThatIsNoAliasGivesNoCertificates() {
		CertificateStore store = new CertificateStore();
		store.openStore(3, Base64.getDecoder().decode(SignerInfoTest.STORE), "changeit");
		assertEquals(0, store.getCertificates("changeit").length);
	}
}
