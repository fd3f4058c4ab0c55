package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class EncodingCodecTest {

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String text(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	private static String encode(int format, String decoded) {
		EncodingCodec engine = new EncodingCodec(null, new Object());
		engine.setFormat(format);
		engine.setDecodedData(bytes(decoded));
		engine.convert(2);
		return text(engine.getEncodedData());
	}

	private static String decode(int format, String encoded, boolean lenient) {
		EncodingCodec engine = new EncodingCodec(null, new Object());
		engine.setFormat(format);
		engine.setLenient(lenient);
		engine.setEncodedData(bytes(encoded));
		engine.convert(1);
		return text(engine.getDecodedData());
	}

	@Test
	void basicAuthorizationIsOneBase64Line() {
		EncodingCodec engine = new EncodingCodec(null, new Object());
		engine.setFormat(1);
		engine.setMaxLineLength(65535);
		engine.setInput(bytes("Aladdin:open sesame"));
		engine.encode(2);
		assertEquals("QWxhZGRpbjpvcGVuIHNlc2FtZQ==", text(engine.getOutput()));
	}

	@Test
	void base64WrapsAtTheLineLengthAndDecodesAcrossBreaks() {
		String data = "0123456789012345678901234567890123456789012345678901234567890123456789";
		String encoded = encode(1, data);
		assertEquals(76, encoded.indexOf("\r\n"));
		assertEquals(data, decode(1, encoded, false));
	}

	@Test
	void base64UrlHasNoPaddingAndUsesTheUrlAlphabet() {
		assertEquals("-_8", encode(14, "\u00fb\u00ff"));
		assertEquals("\u00fb\u00ff", decode(14, "-_8=", false));
	}

	@Test
	void quotedPrintableEscapesAndSoftBreaks() {
		assertEquals("caf=E9 =3D x=20", encode(2, "caf\u00e9 = x "));
		assertEquals("caf\u00e9 = x", decode(2, "caf=E9 =3D=\r\n x", false));
	}

	@Test
	void brokenEscapeFailsUnlessLenient() {
		assertThrows(ProtocolException.class, () -> decode(3, "a%zzb", false));
		assertEquals("a%zz b", decode(3, "a%zz+b", true));
	}

	@Test
	void hexRoundTripAndOddDigitsFail() {
		assertEquals("00FF10", encode(8, "\u0000\u00ff\u0010"));
		assertArrayEquals(new byte[] { 0, (byte)0xff, 0x10 }, bytes(decode(8, "00 ff 10", false)));
		assertThrows(ProtocolException.class, () -> decode(8, "abc", false));
	}

	@Test
	void streamsAreReadWholeAndWrittenOut() {
		EncodingCodec engine = new EncodingCodec(null, new Object());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		engine.setInput(new ByteArrayInputStream(bytes("aGVs\r\nbG8=")));
		engine.setOutput(out);
		engine.setMode(1);
		engine.decode();
		assertEquals("hello", text(out.toByteArray()));
	}

	@Test
	void uuencodeCarriesModeAndNameAndRoundTrips() {
		EncodingCodec engine = new EncodingCodec(null, new Object());
		engine.setEncoding(0);
		engine.setBoundary("0755");
		engine.setFilename("cat.txt");
		engine.setBytes(bytes("Cat"));
		engine.convert(2);
		assertEquals("begin 0755 cat.txt\r\n#0V%T\r\n`\r\nend\r\n", text(engine.getEncodedBytes()));

		EncodingCodec reader = new EncodingCodec(null, new Object());
		reader.setEncoding(0);
		reader.setEncodedBytes(engine.getEncodedBytes());
		reader.convert(1);
		assertEquals("Cat", text(reader.getBytes()));
		assertEquals("cat.txt", reader.getFilename());
		assertEquals("0755", reader.getBoundary());
	}

	@Test
	void base32PadsToEightAndDigestsEncodeOnly() {
		assertEquals("MZXW6YTBOI======", encode(13, "foobar"));
		assertEquals("foobar", decode(13, "mzxw6ytboi======", false));
		assertEquals("900150983CD24FB0D6963F7D28E17F72", encode(6, "abc"));
		assertThrows(ProtocolException.class, () -> decode(6, "900150983CD24FB0D6963F7D28E17F72", false));
	}
}
