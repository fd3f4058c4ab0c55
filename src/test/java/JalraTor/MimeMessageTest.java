package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MimeMessageTest {

	@Test
	void partsAreDecodedByTheirTransferEncoding() {
		String body = "--b1\r\n"
				+ "Content-Type: text/plain\r\n"
				+ "Content-Transfer-Encoding: base64\r\n\r\n"
				+ "aGVsbG8gd29ybGQ=\r\n"
				+ "--b1\r\n"
				+ "Content-Type: message/disposition-notification\r\n"
				+ "Content-Transfer-Encoding: quoted-printable\r\n\r\n"
				+ "Original-Message-ID: <m=3D1@x>\r\n"
				+ "--b1--\r\n";
		MimeMessage message = new MimeMessage("Content-Type: multipart/report; boundary=\"b1\"\r\n",
				body.getBytes());
		assertEquals("hello world", message.getTextBody());
		assertEquals("m=1@x", message.getOriginalMessageId());
	}
}
