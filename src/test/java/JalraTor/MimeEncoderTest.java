package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
