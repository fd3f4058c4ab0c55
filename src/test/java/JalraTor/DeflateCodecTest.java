package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

/** The session-wide zlib codec of the transfer channels: each call's output decodes at once. */
class DeflateCodecTest {

	private static final String[] MESSAGES = { "first message of the session, ",
			"second message of the session, repeating the first message of the session, ", "third" };

	@Test
	void eachCompressedChunkInflatesAtOnceAndTheSessionKeepsItsDictionary() throws Exception {
		DeflateCodec sender = new DeflateCodec();
		DeflateCodec receiver = new DeflateCodec();
		Inflater reference = new Inflater();
		byte[] buf = new byte[1024];
		for (String message : MESSAGES) {
			byte[] plain = message.getBytes(StandardCharsets.US_ASCII);
			byte[] chunk = sender.compress(plain);

			reference.setInput(chunk);
			int n = reference.inflate(buf);
			assertEquals(message, new String(buf, 0, n, StandardCharsets.US_ASCII));

			assertArrayEquals(plain, receiver.decompress(chunk, 0, chunk.length));
		}
		reference.end();
	}

	@Test
	void decompressesALargeChunkInPieces() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 3000; i++) {
			text.append(i).append(i % 7 == 0 ? '\n' : ' ');
		}
		byte[] plain = text.toString().getBytes(StandardCharsets.US_ASCII);
		byte[] chunk = new DeflateCodec().compress(plain);

		DeflateCodec receiver = new DeflateCodec();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int half = chunk.length / 2;
		out.writeBytes(receiver.decompress(chunk, 0, half));
		out.writeBytes(receiver.decompress(chunk, half, chunk.length - half));
		assertArrayEquals(plain, out.toByteArray());
	}
}
