package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PgpKeyPairTest {

	private static PgpKeyPair key;

	@BeforeAll
	static void generateKey() throws Exception {
		key = PgpKeyPair.generate("Alice <alice@example.com>", "secret", 1, (byte)9, (byte)8, (byte)1,
				1024, (byte)0x03, 0, 1, 1024, 0, true, true);
	}

	private static PgpKeyPair publicPart(PgpKeyPair source) {
		return new PgpKeyPair(source.getArmoredPublicKey().getBytes(StandardCharsets.US_ASCII), null, "*");
	}

	private static PgpKeyPair secretPart(PgpKeyPair source) {
		return new PgpKeyPair(null, source.getArmoredSecretKey().getBytes(StandardCharsets.US_ASCII), "*");
	}

	private static Attribute2 signData(PgpKeyPair signer, String data) throws Exception {
		SignatureOptions options = new SignatureOptions(0);
		signer.createSignature((byte)8, options, 0);
		options.getHash().updateHash(data.getBytes(StandardCharsets.UTF_8), false);
		signer.sign(options.getHash(), (byte)0, options.getSignature(), 0, false);
		return options.getSignature();
	}

	private static boolean verifyData(PgpKeyPair verifier, Attribute2 signature, String data) throws Exception {
		CryptoFacade hash = PgpUtil.createHash(signature.getHashAlgorithm());
		hash.updateHash(data.getBytes(StandardCharsets.UTF_8), false);
		return verifier.verify(signature, "*", hash);
	}

	@Test
	void signatureVerifiesWithTheExportedPublicKeyOnlyForTheSignedData() throws Exception {
		key.setPassphrase("secret");
		Attribute2 signature = signData(key, "Hello, world");

		PgpKeyPair imported = publicPart(key);
		Attribute2 parsed = new Attribute2();
		parsed.setData(signature.getData(), signature.getLength());
		assertTrue(verifyData(imported, parsed, "Hello, world"));
		assertFalse(verifyData(imported, parsed, "Hello, World"));
		assertEquals("Alice <alice@example.com>", imported.getPrimaryUserId());
		assertEquals("Valid", imported.getValidityText());
	}

	@Test
	void wrongPassphraseRefusesToSign() {
		PgpKeyPair copy = secretPart(key);
		copy.setPassphrase("wrong");
		assertThrows(ProtocolException.class, () -> signData(copy, "data"));
	}

	@Test
	void addedUserIdIsSelfSignedAndAnInvalidOneIsRefused() {
		key.setPassphrase("secret");
		key.addUserId("Alice Work <alice@work.example>", (byte)0x13);
		PgpKey publicKey = publicPart(key).getPublicKey();
		UserIdPacket added = (UserIdPacket)publicKey.getUserIds().get(1);
		assertEquals("Alice Work <alice@work.example>", added.getUserIdName());
		java.util.Vector signatures = new java.util.Vector();
		added.collectSignatures(signatures);
		assertTrue(publicKey.verifyUserIdSignature(publicKey, (Attribute2)signatures.get(0), added.getUserId()));

		ProtocolException e = assertThrows(ProtocolException.class, () -> key.addUserId("Bad\nName", (byte)0x13));
		assertEquals(121, e.getCode());
	}

	@Test
	void aNewExpiryKeepsTheReplacedSelfSignatureBesideTheNewOne() {
		PgpKeyPair copy = secretPart(key);
		copy.setPassphrase("secret");
		copy.changeExpiration(86400);
		java.util.Vector signatures = new java.util.Vector();
		((UserIdPacket)publicPart(copy).getPublicKey().getUserIds().get(0)).collectSignatures(signatures);
		assertEquals(2, signatures.size());
	}

	@Test
	void changedPassphraseUnlocksTheKeyAndTheOldOneNoLonger() throws Exception {
		PgpKeyPair copy = secretPart(key);
		copy.setPassphrase("secret");
		copy.changePassphrase("renewed", true);

		PgpKeyPair reloaded = secretPart(copy);
		assertTrue(reloaded.checkPassphrase("renewed"));
		assertFalse(reloaded.checkPassphrase("secret"));
	}
}
