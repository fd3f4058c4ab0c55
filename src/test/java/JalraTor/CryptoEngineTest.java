package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CryptoEngineTest {

	@Test
	void encryptsForTheRecipientAndDecryptsWithTheKey() {
		CryptoEngine rsa = new CryptoEngine(null, new Object());
		rsa.generateKey();
		rsa.setRecipientKeys(new KeyList(rsa.getKeys().getPublicExponent(), rsa.getKeys().getModulus()));
		byte[] plain = "plain text".getBytes(StandardCharsets.UTF_8);
		rsa.setInputBytes(plain);
		rsa.encrypt();
		rsa.setInputBytes(rsa.getOutputBytes());
		rsa.decrypt();
		assertArrayEquals(plain, rsa.getOutputBytes());
	}

	@Test
	void theSixPartKeyListGivesBackPAsPAndQAsQ() {
		CryptoEngine rsa = new CryptoEngine(null, new Object());
		rsa.generateKey();
		KeyList keys = rsa.getKeys();
		KeyList copy = new KeyList(keys.getPublicExponent(), keys.getPrivateExponent(), keys.getPrimeP(),
				keys.getPrimeQ(), keys.getExponentP(), keys.getExponentQ());
		assertArrayEquals(keys.getPrimeP(), copy.getPrimeP());
		assertArrayEquals(keys.getPrimeQ(), copy.getPrimeQ());
	}
}
