/*
 * Holds a DER SEQUENCE made of a digest algorithm identifier followed by a digest, and encodes and
 * decodes the two in that order.
 */
package JalraTor;

class DigestInfoStructure extends BerElement {	
	DigestAlgorithmIdentifier digestAlgorithm = new DigestAlgorithmIdentifier();
	DigestElement digest = new DigestElement();
		
	public DigestInfoStructure() {
		// universal constructed SEQUENCE tag
		expectedTag = 48;
	}
	
	@Override
	public void encodeTo(DerWriter der_enc) throws ProtocolException {
		DerWriter der_contents = new DerWriter();
		digestAlgorithm.encodeTo(der_contents); 
		digest.encodeTo(der_contents);
		// The children are first written into a separate writer, so the wrap with tag 48 covers
		// both of them.
		der_contents.wrap(expectedTag);
		der_enc.write(der_contents.toByteArray());
	}
	
	@Override
	protected int decodeContent(byte[] ber_enc, int pos) {
		// Decoding returns the position reached as soon as a child reports it is not finished;
		// end-of-contents is skipped only after both are complete.
		pos = digestAlgorithm.decodeFrom(ber_enc, pos);
		if (!digestAlgorithm.finished)
			return pos;
		pos = digest.decodeFrom(ber_enc, pos);
		if (!digest.finished)
			return pos;
		return skipEndOfContents(ber_enc, pos);
	}
}
