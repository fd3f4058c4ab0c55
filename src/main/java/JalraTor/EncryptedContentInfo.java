/*
 * Encodes and decodes a BER SEQUENCE of content type, encryption algorithm and encrypted content,
 * handing each part to its own element. encodeTo builds the body in a scratch DerWriter before
 * wrapping it in the sequence tag, and decodeContent reads the three parts in order.
 */
package JalraTor;

/**
 * BER sequence (tag 48) of a content type object identifier, the content encryption algorithm and
 * the encrypted content under an implicit [0] tag, as in a CMS EncryptedContentInfo.
 */
class EncryptedContentInfo extends BerElement {
	Asn1Object contentType;
	AlgorithmIdentifier contentEncryptionAlgorithm;
	ConstructedOctetStream encryptedContent;

	public EncryptedContentInfo() {
		contentType = new Asn1Object();
		contentEncryptionAlgorithm = new AlgorithmIdentifier();
		encryptedContent = new ConstructedOctetStream();
		// 128 is the context-specific primitive [0] tag; the stream-backed constructor expects
		// 160, the constructed form.
		encryptedContent.setExpectedTag(128);
		expectedTag = 48;
	}

	public EncryptedContentInfo(ByteArrayWriter mainStream) {
		contentType = new Asn1Object();
		contentEncryptionAlgorithm = new AlgorithmIdentifier();
		encryptedContent = new ConstructedOctetStream(mainStream);
		encryptedContent.setExpectedTag(160);
		expectedTag = 48;
	}

	@Override
	public void encodeTo(DerWriter writer) throws ProtocolException {
		DerWriter w = new DerWriter();
		contentType.encodeTo(w);
		contentEncryptionAlgorithm.encodeTo(w);
		encryptedContent.encodeTo(w);

		w.wrap(expectedTag);
		writer.write(w.toByteArray());
	}

	@Override
	protected int decodeContent(byte[] buffer, int position) {
		int newPosition = contentType.decodeFrom(buffer, position);

		// Each later part is decoded only after the previous one reports finished; otherwise the
		// position reached so far is returned.
		if (!contentType.finished) {
			return newPosition;
		}

		newPosition = contentEncryptionAlgorithm.decodeFrom(buffer, newPosition);
		if (!contentEncryptionAlgorithm.finished) {
			return newPosition;
		}

		newPosition = encryptedContent.decodeFrom(buffer, newPosition);
		if (!encryptedContent.finished) {
			return newPosition;
		}

		return skipEndOfContents(buffer, newPosition);
	}
}
