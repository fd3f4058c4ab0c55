package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.math.BigInteger;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class PublicKeyInfoTest {

	@Test
	void ed25519KeyEncodesAsRfc8410() {
		// RFC 8410, section 10.1
		PublicKeyInfo info = new PublicKeyInfo();
		info.algorithm = KeyAlgorithms.identifierFor("Ed25519");
		byte[] key = new BigInteger("0119bf44096984cdfe8541bac167dc3b96c85086aa30b6b6cb0c5c38ad703166e1", 16).toByteArray();
		info.keyData = java.util.Arrays.copyOfRange(key, key.length - 32, key.length);
		assertArrayEquals(Base64.getDecoder().decode("MCowBQYDK2VwAyEAGb9ECWmEzf6FQbrBZ9w7lshQhqowtrbLDFw4rXAxZuE="), info.encode());
	}
}
