package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TextBufferTest {

	@Test
	void bytesKeepTheirValuesAndLength() {
		byte[] data = { 0, (byte) 0x80, (byte) 0xFF, 65 };
		TextBuffer b = new TextBuffer();
		b.setBytes(data, 3);
		assertEquals(3, b.length());
		assertArrayEquals(new byte[] { 0, (byte) 0x80, (byte) 0xFF }, b.getBytes());
		assertTrue(b.contentEquals(data, 3));
		b.append((byte) 65);
		assertArrayEquals(data, b.toBytes());
	}

	@Test
	void textAboveLatin1ReadsBackAsUtf8() {
		TextBuffer b = new TextBuffer();
		b.setText("\u20ac");
		assertArrayEquals("\u20ac".getBytes(StandardCharsets.UTF_8), b.getBytes());
	}

	@Test
	void rangesAndEdits() {
		TextBuffer b = new TextBuffer();
		b.setText("GET /path HTTP/1.1");
		b.retainRange(4, b.lastIndexOf(" "));
		assertEquals("/path", b.getText());
		b.removeStart(1);
		b.append("//");
		b.trimEnd('/');
		assertEquals("path", b.getText());
		b.setFormat("%s=%d", "n", 5);
		assertEquals("n=5", b.getText());
		b.clear();
		b.appendEncoded("a b/c");
		assertEquals("a%20b%2Fc", b.getText());
	}
}
