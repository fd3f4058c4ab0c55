package JalraTor;

class RdnSequence extends AbstractSequence {
	public RdnSequence() {
		// Constructed SEQUENCE tag. Every item must be a RelativeDistinguishedName or encode
		// throws 222.
		tag = 16 | 32;
	}

	@Override
	public void encode(DerWriter output) throws ProtocolException 
	{
		var encoded = new DerWriter();

		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof RelativeDistinguishedName == false)
				throw new ProtocolException(222, "Type validation error in RDNSequence.");

			RelativeDistinguishedName part = (RelativeDistinguishedName) items.get(i);
			part.encode(encoded);
		}

		encoded.wrapWithTag(tag);
		output.write(encoded.toByteArray());
	}

	@Override
	protected BerElement newElement() {
		return new RelativeDistinguishedName();
	}
}
