package JalraTor;

class RdnSequence extends AbstractSequence {
	public RdnSequence() {
		// Constructed SEQUENCE tag. Every item must be a RelativeDistinguishedName or encode
		// throws 222.
		expectedTag = 16 | 32;
	}

	@Override
	public void encodeTo(DerWriter output) throws ProtocolException 
	{
		var encoded = new DerWriter();

		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof RelativeDistinguishedName == false)
				throw new ProtocolException(222, "Type validation error in RDNSequence.");

			RelativeDistinguishedName part = (RelativeDistinguishedName) children.get(i);
			part.encode(encoded);
		}

		encoded.wrap(expectedTag);
		output.write(encoded.toByteArray());
	}

	@Override
	protected BerElement createElement() {
		return new RelativeDistinguishedName();
	}
}
