/*
 * Encodes a sequence of Asn1Any children as one DER element: each child is encoded into a buffer
 * that is then wrapped in the tag and written to output.
 */
package JalraTor;

class RdnSequence extends AbstractSequence {
	public RdnSequence() {
		// Constructed SEQUENCE tag. Every item must be an Asn1Any or encode
		// throws 222.
		expectedTag = 16 | 32;
	}

	@Override
	public void encodeTo(DerWriter output) throws ProtocolException 
	{
		var encoded = new DerWriter();

		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Asn1Any == false)
				throw new ProtocolException(222, "Type validation error in RDNSequence.");

			Asn1Any part = (Asn1Any) children.get(i);
			part.encodeTo(encoded);
		}

		encoded.wrap(expectedTag);
		output.write(encoded.toByteArray());
	}

	@Override
	protected BerElement createElement() {
		return new Asn1Any();
	}
}
