package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Quoted-printable decoding of MIME parts, fed in pieces as MimePartOutputStream does. */
class QuotedPrintableCodecTest {

	private static final byte[] ENCODED = "caf=C3=a9 =3D soft=\r\nbreak ==\r\n41 end"
			.getBytes(StandardCharsets.US_ASCII);
	private static final byte[] DECODED = "caf\u00e9 = softbreak A end".getBytes(StandardCharsets.UTF_8);

	@Test
	void decodesEscapesAndSoftBreaksWhereverTheInputIsCut() throws Exception {
		assertArrayEquals(DECODED, new QuotedPrintableCodec().decode(ENCODED, 0, ENCODED.length));
		for (int cut = 0; cut <= ENCODED.length; cut++) {
			QuotedPrintableCodec codec = new QuotedPrintableCodec();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.writeBytes(codec.decode(ENCODED, 0, cut));
			out.writeBytes(codec.decode(ENCODED, cut, ENCODED.length - cut));
			assertArrayEquals(DECODED, out.toByteArray(), "cut at " + cut);
		}
	}

	@Test
	void rejectsAnEscapeThatIsNotHex() {
		byte[] bad = "a=G1b".getBytes(StandardCharsets.US_ASCII);
		assertThrows(DriverException2.class, () -> new QuotedPrintableCodec().decode(bad, 0, bad.length));
	}
}
