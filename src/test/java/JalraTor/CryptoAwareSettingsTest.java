package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CryptoAwareSettingsTest {

	private static final String DATA = "line one\r\nline two";
	private static Certificate2 certificate;

	@BeforeAll
	static void createKey() throws Exception {
		File store = File.createTempFile("smime", ".p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "smime",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=smime-test", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
		assertEquals(0, keytool.waitFor());
		certificate = new Certificate2(3, Files.readAllBytes(store.toPath()), "changeit", "*", "changeit");
		store.delete();
	}

	@Test
	void signedMessageVerifiesAndAChangedOneDoesNot() throws Exception {
		CryptoAwareSettings sender = new CryptoAwareSettings(null, new Object());
		sender.setSigningKey(certificate);
		sender.setHeaders("Subject: orders\r\nContent-Type: text/plain\r\n");
		sender.setData(DATA);
		sender.signData();
		assertTrue(sender.getHeaders().contains("multipart/signed"));

		CryptoAwareSettings receiver = new CryptoAwareSettings(null, new Object());
		receiver.setData(sender.getHeaders() + "\r\n" + sender.getData());
		assertTrue(receiver.isValidPrimary());
		assertFalse(receiver.isValidSecondary());
		receiver.setVerifyingKey(certificate);
		receiver.setHeaders(sender.getHeaders());
		receiver.setData(sender.getData());
		receiver.verifySignature();
		assertEquals(DATA, receiver.getData());
		assertTrue(receiver.getHeaders().contains("Subject: orders\r\n"));
		assertTrue(receiver.getHeaders().contains("Content-Type: text/plain\r\n"));

		receiver.setHeaders(sender.getHeaders());
		receiver.setData(sender.getData().replace("line two", "line 2"));
		assertThrows(ProtocolException.class, receiver::verifySignature);
	}

	@Test
	void encryptedMessageDecryptsWithTheRecipientKey() throws Exception {
		CryptoAwareSettings sender = new CryptoAwareSettings(null, new Object());
		sender.getCertificates().add(certificate);
		sender.setHeaders("Content-Type: text/plain\r\n");
		sender.setData(DATA);
		sender.encryptData();
		assertFalse(sender.getData().contains("line one"));

		HeaderUtil receiver = new HeaderUtil(null, new Object());
		receiver.setInput(sender.getHeaders());
		assertTrue(receiver.checkSecondary());
		receiver.setData(sender.getData());
		receiver.setCertificate(certificate);
		receiver.decrypt();
		assertEquals(DATA, new String(receiver.getOutputData(), StandardCharsets.ISO_8859_1));
		assertEquals("MIME-Version: 1.0\r\nContent-Type: text/plain\r\n", receiver.getOutputHeaders());
	}
}
