/*
 * Encodes and decodes a DER structure holding, in a fixed order, a version, a subject name, raw
 * public key info and a set of attributes read under tag 0xA0. encodeTo writes the four children
 * into a scratch writer, wraps them with the outer tag and copies the bytes out, while
 * decodeContent reads them back in the same order.
 */
package JalraTor;

class CertificationRequestInfo extends BerElement
{
	DerVersion version = new DerVersion();
	X500Name subject = new X500Name();
	Asn1Any subjectPKInfo = new Asn1Any();
	SetOfAttributes attributes = new SetOfAttributes();

	public CertificationRequestInfo() {
		expectedTag = 0x30;
		attributes.expectedTag = 0xA0;
	}
	
	@Override
	public void encodeTo(DerWriter contentWriter) throws ProtocolException {
		DerWriter writer = new DerWriter();

		version.encodeTo(writer);
		subject.encodeTo(writer);
		subjectPKInfo.encodeTo(writer);
		attributes.encodeTo(writer);

		writer.wrap(expectedTag);

		contentWriter.write(writer.toByteArray());
	}

	@Override	
	protected int decodeContent(byte[] value, int decodePosition) {
		decodePosition = version.decodeFrom(value, decodePosition);
		// An unfinished child ends decoding at the position it reached, leaving every later field
		// undecoded.
		if (!version.finished)
			return decodePosition;
	
		decodePosition = subject.decodeFrom(value, decodePosition);
		if (!subject.finished)
			return decodePosition;
		
		decodePosition = subjectPKInfo.decodeFrom(value, decodePosition);
		if (!subjectPKInfo.finished)
			return decodePosition;
	
		decodePosition = attributes.decodeFrom(value, decodePosition);
		if (!attributes.finished)
			return decodePosition;

		decodePosition = skipEndOfContents(value, decodePosition);	
		return decodePosition;
	}
}
