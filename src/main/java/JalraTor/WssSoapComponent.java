package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A SOAP message with WS-Security and its MIME attachments.
 */
public class WssSoapComponent {

	/**
	 * Copies the body of a MIME part, read past its headers, into the attachment's encoded buffer.
	 * The part's Content-Transfer-Encoding is left in encoding; a base64 body is decoded on the way.
	 */
	public static void copyMimePart(MimeAttachment part, BoundaryInputStream in, TextBuffer encoding) throws IOException {
		part.appendContentTransferEncoding(encoding);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (StringUtils3.equalsIgnoreCase(encoding.getValue().trim(), "base64")) {
			EncodingCodec he = new EncodingCodec(null, new Object());
			he.setInput(in);
			he.setOutput(body);
			he.setMode(1);
			he.decode();
		} else {
			byte[] b = new byte[4096];
			int n = in.read(b);
			while (n > 0) {
				body.write(b, 0, n);
				n = in.read(b);
			}
		}
		part.writeRaw(body.toByteArray(), 0, body.size());
	}
}
