/*
 * Encodes and decodes a tag-48 element that holds a name followed by an arbitrary element.
 * Decoding goes part by part and returns the offset reached so far whenever a part has not
 * finished.
 */
package JalraTor;

class ChainedDecoder extends BerElement {

	X500Name header = new X500Name();
	Asn1Any body = new Asn1Any();

	public ChainedDecoder() {
		super();
		expectedTag = 48;
	}

	@Override
	public void encodeTo(DerWriter stream) throws ProtocolException {
		DerWriter contentStream = new DerWriter();
		header.encodeTo(contentStream);
		body.encodeTo(contentStream);
		contentStream.wrap(expectedTag);
		stream.write(contentStream.toByteArray());
	}
	
	@Override
	protected int decodeContent(byte[] buffer, int offset) {
		offset = header.decodeFrom(buffer, offset);
		if (!header.finished)
			return offset;

		offset = body.decodeFrom(buffer, offset);
		if (!body.finished)
			return offset;

		// End-of-contents is skipped only after both parts have finished.
		return skipEndOfContents(buffer, offset);
	}
}
