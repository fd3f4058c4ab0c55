package JalraTor;

/**
 * BER sequence (tag 48) of a content type object identifier, the content encryption algorithm and
 * the encrypted content under an implicit [0] tag, as in a CMS EncryptedContentInfo.
 */
class EncryptedContentInfo extends BerElement {
	Asn1Object versionField;
	AlgorithmIdentifier secondField;
	ConstructedOctetStream thirdField;

	public EncryptedContentInfo() {
		versionField = new Asn1Object();
		secondField = new AlgorithmIdentifier();
		thirdField = new ConstructedOctetStream();
		// Tag 128 here, 160 when writing through a main stream.
		thirdField.setExpectedTag(128);
		expectedTag = 48;
	}

	public EncryptedContentInfo(ByteArrayWriter mainStream) {
		versionField = new Asn1Object();
		secondField = new AlgorithmIdentifier();
		thirdField = new ConstructedOctetStream(mainStream);
		thirdField.setExpectedTag(160);
		expectedTag = 48;
	}

	@Override
	public void encodeTo(DerWriter writer) throws ProtocolException {
		// Children are encoded into a separate writer first, then the sequence tag is written and
		// the bytes passed on.
		DerWriter w = new DerWriter();
		versionField.encodeTo(w);
		secondField.encodeTo(w);
		thirdField.encodeTo(w);

		w.wrap(expectedTag);
		writer.write(w.toByteArray());
	}

	@Override
	protected int decodeContent(byte[] buffer, int position) {
		int newPosition = versionField.decodeFrom(buffer, position);

		// Decoding stops where a field is still incomplete and resumes from the returned position
		// when more bytes arrive.
		if (!versionField.finished) {
			return newPosition;
		}

		newPosition = secondField.decodeFrom(buffer, newPosition);
		if (!secondField.finished) {
			return newPosition;
		}

		newPosition = thirdField.decodeFrom(buffer, newPosition);
		if (!thirdField.finished) {
			return newPosition;
		}

		return skipEndOfContents(buffer, newPosition);
	}
}
