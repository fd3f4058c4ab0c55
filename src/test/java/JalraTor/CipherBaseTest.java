package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CipherBaseTest {

	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] TEXT = "attack at dawn, not at dusk".getBytes(StandardCharsets.US_ASCII);

	/** GCM keeps the tag apart from the cipher text and refuses a text whose tag does not match. */
	@Test
	void gcmSealsWithTagAndRejectsTampering() {
		byte[] iv = new byte[12];
		ProviderAesCipher cipher = new ProviderAesCipher(null, new Object());
		cipher.setMode(6);
		cipher.setKey(KEY);
		cipher.setIv(iv);
		cipher.setAad(new byte[] { 1, 2, 3 });
		cipher.setInput(TEXT);
		cipher.encryptData();
		byte[] sealed = cipher.getOutput();
		byte[] tag = cipher.getTag();
		assertEquals(TEXT.length, sealed.length);
		assertEquals(16, tag.length);

		ProviderAesCipher opener = new ProviderAesCipher(null, new Object());
		opener.setMode(6);
		opener.setKey(KEY);
		opener.setIv(iv);
		opener.setAad(new byte[] { 1, 2, 3 });
		opener.setTag(tag);
		opener.setInput(sealed);
		opener.decryptData();
		assertArrayEquals(TEXT, opener.getOutput());

		sealed[0] ^= 1;
		opener.setInput(sealed);
		assertThrows(ProtocolException.class, opener::decryptData);
	}

	/** CBC pads to whole blocks; pieces with more to follow and the last one give the message back. */
	@Test
	void cbcPadsAndStreams() {
		ProviderAesCipher cipher = new ProviderAesCipher(null, new Object());
		cipher.setKey(KEY);
		cipher.setIv(new byte[16]);
		byte[] sealed = cipher.encryptData(TEXT, false);
		assertEquals(32, sealed.length);

		byte[] first = cipher.decryptData(Arrays.copyOf(sealed, 20), true);
		byte[] rest = cipher.decryptData(Arrays.copyOfRange(sealed, 20, 32), false);
		byte[] plain = Arrays.copyOf(first, first.length + rest.length);
		System.arraycopy(rest, 0, plain, first.length, rest.length);
		assertArrayEquals(TEXT, plain);

		assertThrows(ProtocolException.class, () -> new ProviderAesCipher(null, null).encryptData(TEXT, false));
	}

	/** Zeros, ANSI X9.23 and ISO 10126 padding are added and taken off here, whole or in pieces. */
	@Test
	void paddingsAddedHereRoundTrip() {
		byte[] iv = new byte[16];
		for (int padding : new int[] { 1, 3, 4 }) {
			ProviderAesCipher cipher = new ProviderAesCipher(null, new Object());
			cipher.setPadding(padding);
			cipher.setKey(KEY);
			cipher.setIv(iv);
			byte[] sealed = cipher.encryptData(TEXT, false);
			assertEquals(32, sealed.length);
			byte[] first = cipher.decryptData(Arrays.copyOf(sealed, 16), true);
			byte[] rest = cipher.decryptData(Arrays.copyOfRange(sealed, 16, 32), false);
			byte[] plain = Arrays.copyOf(first, first.length + rest.length);
			System.arraycopy(rest, 0, plain, first.length, rest.length);
			assertArrayEquals(TEXT, plain, "padding " + padding);
		}

		ProviderAesCipher none = new ProviderAesCipher(null, new Object());
		none.setPadding(3);
		none.setMode(1);
		none.setKey(KEY);
		byte[] sealed = none.encryptData(Arrays.copyOf(TEXT, 16), false);
		none.setPadding(2);
		byte[] raw = none.decryptData(sealed, false);
		assertEquals(32, raw.length);
		assertEquals(16, raw[31]);
		assertEquals(0, raw[20]);
		assertThrows(ProtocolException.class, () -> none.setPadding(5));
	}
}
