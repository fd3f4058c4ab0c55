package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MimeEncoderTest {

	@Test
	void setPartCharsetChangesOnlyTheCharset() throws Exception {
		MimeEncoder encoder = new MimeEncoder(null, new Object());
		encoder.addPart(new MimePart("hello".getBytes()));
		encoder.setPartCharset(0, "utf-8");
		assertEquals("text/plain", encoder.getPart(0).getContentType());
		assertEquals("utf-8", encoder.getPart(0).getCharset());
	}

	@Test
	void thePartEncodingSettersSetTheTransferEncodingTheBodyIsWrittenIn() throws Exception {
		MimeEncoder encoder = new MimeEncoder(null, new Object());
		encoder.setBoundary("b1");
		encoder.addPart(new MimePart("hello".getBytes()));
		encoder.addPart(new MimePart("world".getBytes()));
		encoder.setPartEncoding(0, "base64");
		encoder.setPartTransferEncoding(1, "base64");
		encoder.writeBytes();
		String written = new String(encoder.getRootBody());
		assertTrue(written.contains("Content-Transfer-Encoding: base64\r\n\r\naGVsbG8="), written);
		assertTrue(written.contains("Content-Transfer-Encoding: base64\r\n\r\nd29ybGQ="), written);
	}
}
