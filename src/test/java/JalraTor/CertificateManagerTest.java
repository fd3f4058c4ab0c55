package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateManagerTest {

	/** A self-signed P-256 certificate, CN=Test Root, serial 4660, valid 2000 to 2999. */
	private static final byte[] ROOT = Base64.getDecoder().decode(
			"MIIBFjCBvqADAgECAgISNDAKBggqhkjOPQQDAjAUMRIwEAYDVQQDDAlUZXN0IFJvb3QwIBcNMDAwMTAxMDAwMDAwWhgPMjk5OTEy"
			+ "MzEwMDAwMDBaMBQxEjAQBgNVBAMMCVRlc3QgUm9vdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABIaK8PpTPGuClyGu2CKZhOTM"
			+ "ZUEubKbGrGBVmuGsjgR6T7bVTFnZBgGDFbAOZ+4Hz3Bjc7TN0K05BwQW7eLsGvowCgYIKoZIzj0EAwIDRwAwRAIgN23TR/nsTBkah"
			+ "20QCaWlZMOa57/8ceo9v7oHR/BfdV0CIE/NThSVQYA0Dk6PdqBUWfnNfcEvknO3hSu5ZwzRfxQY");

	private static class Calls implements CertificateListener {
		final List<Object[]> chunks = new ArrayList<>();
		final List<Object[]> records = new ArrayList<>();

		public void onStoreCertificate(byte[] buffer, String name, String type, String fieldName, boolean compressed) {
			records.add(new Object[] { buffer, name, type, fieldName, compressed });
		}

		public void onChainCertificate(byte[] buffer, String name, String type, String fieldName, int index, int size) {
			chunks.add(new Object[] { buffer, name, type, fieldName, index });
		}

		public void reportError(int status, String description, String sqlLogic) {
		}
	}

	@Test
	void chainOfASelfIssuedCertificateIsFlaggedAsAnUnvouchedRoot() {
		Calls calls = new Calls();
		Certificate3 certificate = new Certificate3();
		certificate.parse(ROOT);
		CertificateManager manager = new CertificateManager(calls, calls);
		manager.setCertificate(certificate);
		manager.showCertificateChain();
		assertEquals(1, calls.chunks.size());
		Object[] chunk = calls.chunks.get(0);
		assertArrayEquals(ROOT, (byte[]) chunk[0]);
		assertEquals("CN=Test Root", chunk[1]);
		assertEquals("CN=Test Root", chunk[2]);
		assertEquals("4660", chunk[3]);
		assertEquals(0x20, chunk[4]);
	}

	@Test
	void storeListsEachCertificateAndRejectsUnknownTypes(@TempDir Path dir) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setCertificateEntry("root", CertificateUtil2.parseCertificate(ROOT));
		Path file = dir.resolve("trust.p12");
		try (FileOutputStream out = new FileOutputStream(file.toFile())) {
			store.store(out, "secret".toCharArray());
		}
		Calls calls = new Calls();
		CertificateManager manager = new CertificateManager(calls, calls);
		manager.setStore(file.toString().getBytes(StandardCharsets.UTF_8));
		manager.setStorePassword("secret");
		manager.setStoreType(2);
		manager.listStoreCertificates();
		assertEquals(1, calls.records.size());
		assertArrayEquals(ROOT, (byte[]) calls.records.get(0)[0]);
		assertEquals("CN=Test Root", calls.records.get(0)[1]);
		assertFalse((Boolean) calls.records.get(0)[4]);

		manager.setStoreType(7);
		assertThrows(ProtocolException.class, manager::listStoreCertificates);
	}
}
