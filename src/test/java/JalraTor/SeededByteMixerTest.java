package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SeededByteMixerTest {

	@Test
	void decryptsAZipEntryStoredWithPasswordEncryption() {
		// The 12-byte encryption header and the stored "hello" of an entry that zip -0 -P secret
		// wrote; the header's last byte is the high byte of the entry's modification time, 0x18.
		byte[] encrypted = ByteUtil.decodeHex("86e468255dc765995ceff6bb13c8d31811".getBytes(StandardCharsets.US_ASCII));
		SeededByteMixer mixer = new SeededByteMixer("secret".getBytes(StandardCharsets.US_ASCII));
		byte[] plain = new byte[encrypted.length];
		for (int i = 0; i < encrypted.length; i++) {
			plain[i] = (byte) (encrypted[i] ^ mixer.nextKeyByte());
			mixer.mixByte(plain[i]);
		}
		assertEquals(0x18, plain[11]);
		assertEquals("hello", new String(plain, 12, 5, StandardCharsets.US_ASCII));
	}
}
