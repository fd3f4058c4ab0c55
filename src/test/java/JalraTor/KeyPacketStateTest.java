package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

import org.junit.jupiter.api.Test;

class KeyPacketStateTest {

	private static byte[] unsigned(java.math.BigInteger value) {
		byte[] bytes = value.toByteArray();
		return bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}

	private static SecretKeyPacket rsaKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		RSAPrivateCrtKey secret = (RSAPrivateCrtKey)generator.generateKeyPair().getPrivate();
		CryptoKey rsa = new CryptoKey();
		rsa.modulus = unsigned(secret.getModulus());
		rsa.publicExponent = unsigned(secret.getPublicExponent());
		rsa.privateExponent = unsigned(secret.getPrivateExponent());
		rsa.primeP = unsigned(secret.getPrimeP());
		rsa.primeQ = unsigned(secret.getPrimeQ());
		SecretKeyPacket key = new SecretKeyPacket();
		key.loadKey(rsa);
		key.encryptKey("secret");
		return key;
	}

	@Test
	void revocationStateFollowsTheSignatureAndItsIssuer() throws Exception {
		SecretKeyPacket owner = rsaKey();
		SecretKeyPacket other = rsaKey();

		KeyPacketState empty = new KeyPacketState();
		empty.checkRevocation(owner);
		assertEquals(4, empty.getKeyState());

		Attribute2 signature = new Attribute2();
		signature.setSigType(0x20);
		signature.setHashType(2);
		signature.setTime(1700000000L);
		UserIdData id = new UserIdData();
		byte[] name = "Alice".getBytes(StandardCharsets.UTF_8);
		id.setData(name, name.length);
		// signed over a user id, so as a key revocation it does not verify
		signature.sign(owner, "secret", id);

		KeyPacketState state = new KeyPacketState();
		state.setPackets(owner, signature);
		state.checkRevocation(other);
		assertEquals(0, state.getKeyState());
		ProtocolException e = assertThrows(ProtocolException.class, () -> state.checkRevocation(owner));
		assertEquals(119, e.getCode());
		assertEquals(0, state.getKeyState());
	}

	@Test
	void aSecretKeysOwnRevocationVerifiesAndItsKeyUnlocks() throws Exception {
		SecretKeyPacket owner = rsaKey();
		Attribute2 revocation = new Attribute2();
		revocation.setSigType(0x20);
		revocation.setHashType(2);
		revocation.setTime(1700000000L);
		revocation.signKey(owner, "secret", owner);

		KeyPacketState state = new KeyPacketState();
		state.setPackets(owner, revocation);
		state.checkRevocation(owner);
		assertEquals(2, state.getKeyState());
		state.unlockSecretKey("secret");
		assertTrue(((SecretKeyPacket)state.getPublicKeyPacket()).hasSecretData());
	}
}
