package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class BlockCipherStreamTest {

	private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();

	private static byte[] encrypt(byte[] plain) throws Exception {
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		BlockCipherOutputStream out = new BlockCipherOutputStream(sink, KEY);
		out.write(plain, 0, plain.length);
		out.close();
		return sink.toByteArray();
	}

	private static byte[] decrypt(byte[] sealed) throws Exception {
		InputStream in = new BlockCipherInputStream(new ByteArrayInputStream(sealed), KEY);
		return in.readAllBytes();
	}

	@Test
	void roundTripsAcrossBuffersWithTheIvAhead() throws Exception {
		byte[] plain = new byte[20000];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte) (i * 31);
		byte[] sealed = encrypt(plain);
		// 16 bytes of IV, then the CBC text padded to the next whole block.
		assertEquals(16 + (plain.length / 16 + 1) * 16, sealed.length);
		assertArrayEquals(plain, decrypt(sealed));
		assertArrayEquals(new byte[0], decrypt(encrypt(new byte[0])));
	}

	@Test
	void dataCutShortOfItsIvOrMidBlockFails() throws Exception {
		byte[] sealed = encrypt("protected file".getBytes());
		assertThrows(ProtocolException.class, () -> decrypt(java.util.Arrays.copyOf(sealed, 10)));
		assertThrows(ProtocolException.class, () -> decrypt(java.util.Arrays.copyOf(sealed, 24)));
	}
}
