package JalraTor;

class AttributeSetSequence extends AbstractSequence {
	public AttributeSetSequence() {
		// Constructed SET tag. Items must be BerElements or encode throws 222.
		tag = 16 | 32 | 1;
	}

	@Override
	public void encode(DerWriter output) throws ProtocolException 
	{
		var encoded = new DerWriter();

		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof BerElement == false)
				throw new ProtocolException(222, "Type validation error in SetOfAttributeValues.");

            var part = (BerElement) items.get(i);
			part.encode(encoded);
		}

		encoded.wrapWithTag(tag);
		output.write(encoded.toByteArray());
	}

	@Override
	protected BerElement newElement() {
		return new BerElement();
	}
}
