package JalraTor;

/**
 * A SEQUENCE made of a prefix element followed by a suffix element, encoded and decoded in that
 * order.
 */
class DigestInfoStructure extends BerElement {	
	DigestAlgorithmIdentifier prefixCodec = new DigestAlgorithmIdentifier();
	DigestElement suffixCodec = new DigestElement();
		
	public DigestInfoStructure() {
		// universal constructed SEQUENCE tag
		expectedTag = 48;
	}
	
	@Override
	public void encodeTo(DerWriter der_enc) throws ProtocolException {
		DerWriter der_contents = new DerWriter();
		prefixCodec.encodeTo(der_contents); 
		suffixCodec.encodeTo(der_contents);
		// Both children are written first, so the tag and length wrap the finished contents.
		der_contents.wrap(expectedTag);
		der_enc.write(der_contents.toByteArray());
	}
	
	@Override
	protected int decodeContent(byte[] ber_enc, int pos) {
		pos = prefixCodec.decodeFrom(ber_enc, pos);
		// Stops as soon as one element fails to decode, and returns the position reached so far.
		if (!prefixCodec.finished)
			return pos;
		pos = suffixCodec.decodeFrom(ber_enc, pos);
		if (!suffixCodec.finished)
			return pos;
		return skipEndOfContents(ber_enc, pos);
	}
}
