package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;

class Attribute2Test {

	private static byte[] unsigned(BigInteger value) {
		byte[] bytes = value.toByteArray();
		return bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}

	private static SecretKeyPacket rsaKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		java.security.KeyPair pair = generator.generateKeyPair();
		RSAPrivateCrtKey secret = (RSAPrivateCrtKey)pair.getPrivate();
		CryptoKey rsa = new CryptoKey();
		rsa.modulus = unsigned(((RSAPublicKey)pair.getPublic()).getModulus());
		rsa.publicExponent = unsigned(secret.getPublicExponent());
		rsa.privateExponent = unsigned(secret.getPrivateExponent());
		rsa.primeP = unsigned(secret.getPrimeP());
		rsa.primeQ = unsigned(secret.getPrimeQ());
		SecretKeyPacket key = new SecretKeyPacket();
		key.loadKey(rsa);
		key.encryptKey("secret");
		return key;
	}

	private static UserIdData userId(String name) {
		UserIdData id = new UserIdData();
		byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
		id.setData(bytes, bytes.length);
		return id;
	}

	@Test
	void signedUserIdVerifiesAfterReparsingAndFailsForAnotherName() throws Exception {
		SecretKeyPacket key = rsaKey();
		Attribute2 signature = new Attribute2();
		signature.setSigType(0x13);
		signature.setHashType(8);
		signature.setTime(1700000000L);
		signature.sign(key, "secret", userId("Alice <alice@example.com>"));

		Attribute2 parsed = new Attribute2();
		parsed.setData(signature.getData(), signature.getLength());
		assertEquals(0x13, parsed.getSigType());
		assertEquals(1700000000L, parsed.getCreationTime());
		TextBuffer keyId = new TextBuffer();
		key.writeKeyId(keyId);
		assertTrue(keyId.equalsBytes(parsed.getIssuerKeyId(), 8));
		assertTrue(parsed.isValid());
		assertTrue(parsed.verify(key, userId("Alice <alice@example.com>")));
		assertFalse(parsed.verify(key, userId("Mallory <mallory@example.com>")));
	}

	@Test
	void unknownHashAlgorithmIsRefused() throws Exception {
		Attribute2 signature = new Attribute2();
		signature.setHashType(15);
		ProtocolException e = assertThrows(ProtocolException.class,
				() -> signature.sign(rsaKey(), "secret", userId("Alice")));
		assertEquals(109, e.getCode());
	}
}
