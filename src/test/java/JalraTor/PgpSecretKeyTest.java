package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class PgpSecretKeyTest {

	// An Ed25519 key as gpg-agent 2.2 stores it without the extended format: SHA-1 AES-CBC, passphrase "test".
	private static final String CBC_KEY = "KDIxOnByb3RlY3RlZC1wcml2YXRlLWtleSgzOmVjYyg1OmN1cnZlNzpFZDI1NTE5KSg1OmZsYWdzNTplZGRz"
			+ "YSkoMTpxMzM6QC71UaH+ocicg+D3L6wHHR+wKsMG1SXAbkY68R4ypDTyKSg5OnByb3RlY3RlZDI1Om9wZW5wZ3AtczJrMy1zaGExLWFl"
			+ "cy1jYmMoKDQ6c2hhMTg6R4y5D2G/mbc5OjIzMzQyMTgyNCkxNjqG9Ilia4LHKNZguPaaZTxbKTk2OilaQ8dsmEP47DxcdZpz4D0TNlC8"
			+ "CFxrAbY5JkIs4cuSAjaGz8hpAE1L43Zoss3gBSon6XT5v4iIyDdHQNwYKf3wvURPc5xVKPBKxcgwKOEhHxdHd/Ilo1yDPJOcvHSH7Sko"
			+ "MTI6cHJvdGVjdGVkLWF0MTU6MjAyNjEyMTdUMDAzMDA1KSkp";

	// A Curve25519 key as gpg-agent 2.2 stores it unprotected, d byte-reversed under "djb-tweak".
	private static final String X25519_KEY = "Key: (private-key (ecc (curve Curve25519)(flags djb-tweak)(q\n"
			+ "  #40B20B6C57ECE7276CB682DE98880D82CF53E7FDEEF749B5453C241CE2AFB00463#)\n"
			+ " (d #554C541DADAE0510C84FFFD673973B224860303BA08C072EC002D17834BB2AC8#)\n ))\n";

	@Test
	void aCurve25519KeyWrittenBackReadsAsTheSameKey() {
		byte[] data = X25519_KEY.getBytes(StandardCharsets.US_ASCII);
		PgpSecretKey key = new PgpSecretKey();
		key.parseKey(data, data.length);
		AsymmetricKey read = new AsymmetricKey();
		key.setEccKey(read);

		BinaryBuffer written = new BinaryBuffer();
		key.encodeTo(written);
		PgpSecretKey reloaded = new PgpSecretKey();
		reloaded.parseKey(written.getBytes(), written.length());
		AsymmetricKey reread = new AsymmetricKey();
		reloaded.setEccKey(reread);
		assertArrayEquals(read.privateKey, reread.privateKey);
	}

	@Test
	void unlockChecksTheEmbeddedHashOfACbcProtectedKey() {
		byte[] data = Base64.getDecoder().decode(CBC_KEY);
		PgpSecretKey key = new PgpSecretKey();
		key.parseKey(data, data.length);
		key.unlock("test");
		assertEquals(3, key.getKeyType());

		// One flipped byte in the second cipher block garbles the private value but not the layout.
		data[215] ^= 1;
		PgpSecretKey altered = new PgpSecretKey();
		altered.parseKey(data, data.length);
		assertEquals(122, assertThrows(ProtocolException.class, () -> altered.unlock("test")).getCode());
	}
}
