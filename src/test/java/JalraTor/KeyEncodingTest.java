package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KeyEncodingTest {

	private static KeyEncoding rsa(byte modulusByte) {
		KeyEncoding key = new KeyEncoding();
		key.type = 1;
		key.rsaKey.modulus = new byte[] {modulusByte, 1, 2, 3};
		key.rsaKey.publicExponent = new byte[] {1, 0, 1};
		key.rsaKey.privateExponent = new byte[] {9, 9};
		return key;
	}

	@Test
	void aPrivateKeyMatchesItsPublicPartAndNoOtherKey() {
		KeyEncoding key = rsa((byte)7);
		KeyEncoding publicPart = key.getPublicKey();
		assertTrue(publicPart.matches(key));
		assertEquals(key.getId(), publicPart.getId());

		assertFalse(rsa((byte)8).matches(key));
		assertNotEquals(rsa((byte)8).getId(), key.getId());
		KeyEncoding dsa = new KeyEncoding();
		dsa.type = 2;
		assertFalse(dsa.matches(key));
	}
}
