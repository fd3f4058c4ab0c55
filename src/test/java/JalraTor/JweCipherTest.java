package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class JweCipherTest {

	@Test
	void aesCbcHmacRoundTripsAndRefusesAForgedTag() {
		byte[] cek = new byte[32];
		for (int i = 0; i < cek.length; i++)
			cek[i] = (byte) i;
		byte[] text = "Live long and prosper.".getBytes(StandardCharsets.US_ASCII);
		StatementBuffers sb = new StatementBuffers();
		sb.header.setAlgorithm("dir");
		sb.header.setEncryption("A128CBC-HS256");
		JweCipher jwe = new JweCipher();
		jwe.encrypt(cek, text, sb);
		assertEquals(32, sb.indexBuffer.getLength());
		assertEquals(16, sb.extraBuffer.getLength());
		assertArrayEquals(text, jwe.decrypt(cek, sb));

		byte[] tag = sb.extraBuffer.getBytes();
		tag[0] ^= 1;
		sb.extraBuffer.setBytes(tag);
		assertThrows(ProtocolException.class, () -> jwe.decrypt(cek, sb));
	}
}
