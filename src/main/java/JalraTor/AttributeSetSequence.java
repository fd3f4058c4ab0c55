/*
 * Encodes a set of BerElement children into one DER element tagged 16 | 32 | 1, which is 49.
 */
package JalraTor;

class AttributeSetSequence extends AbstractSequence {
	public AttributeSetSequence() {
		expectedTag = 16 | 32 | 1;
	}

	@Override
	public void encodeTo(DerWriter output) throws ProtocolException 
	{
		var encoded = new DerWriter();

		for (int i = 0; i < children.size(); i++) {
			// A child of any other type aborts the whole encoding with error 222.
			if (children.get(i) instanceof BerElement == false)
				throw new ProtocolException(222, "Type validation error in SetOfAttributeValues.");

            var part = (BerElement) children.get(i);
			part.encodeTo(encoded);
		}

		encoded.wrap(expectedTag);
		output.write(encoded.toByteArray());
	}

	@Override
	protected BerElement createElement() {
		return new BerElement();
	}
}
