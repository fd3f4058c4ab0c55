package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.bouncycastle.cms.CMSCompressedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.junit.jupiter.api.Test;

/** Received CMS compressed data (RFC 3274), binary or base64 with its MIME header, from Bouncy Castle. */
class DecompressingSinkTest {

	private static class Receiver implements DataReceiver {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean last;

		public void writeText(byte[] buffer, int offset, int count, boolean isLast) {
			throw new AssertionError("binary mode");
		}

		public void writeBinary(byte[] buffer, int offset, int count, boolean isLast) {
			out.write(buffer, offset, count);
			last |= isLast;
		}
	}

	private static byte[] content() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 5000; i++) {
			text.append("EDI segment ").append(i).append("~\r\n");
		}
		return text.toString().getBytes();
	}

	private static byte[] compressed(byte[] content) throws Exception {
		return new CMSCompressedDataGenerator()
				.generate(new CMSProcessableByteArray(content), new ZlibCompressor()).getEncoded();
	}

	private static void feed(DecompressingSink sink, byte[] data, int piece) {
		for (int i = 0; i < data.length; i += piece) {
			sink.decompress(data, i, Math.min(piece, data.length - i));
		}
	}

	@Test
	void inflatesBinaryAndBase64EnvelopesFedInPieces() throws Exception {
		byte[] content = content();
		byte[] der = compressed(content);

		Receiver binary = new Receiver();
		DecompressingSink sink = new DecompressingSink(binary, "Content-Type: application/pkcs7-mime", false);
		feed(sink, der, 100);
		sink.finish();
		assertArrayEquals(content, binary.out.toByteArray());
		assertEquals(true, binary.last);

		Receiver base64 = new Receiver();
		sink = new DecompressingSink(base64, "Content-Transfer-Encoding: BASE64", false);
		feed(sink, Base64.getMimeEncoder().encode(der), 77);
		sink.finish();
		assertArrayEquals(content, base64.out.toByteArray());
	}

	@Test
	void envelopeCutShortIsReportedAsMissingData() throws Exception {
		byte[] der = compressed(content());
		DecompressingSink sink = new DecompressingSink(new Receiver(), "", false);
		sink.decompress(der, 0, der.length / 2);
		ProviderException e = assertThrows(ProviderException.class, sink::finish);
		assertEquals(447, e.getCode());
	}
}
