package JalraTor;

class RdnSequence extends AbstractSequence {
	public RdnSequence() {
		// Constructed SEQUENCE tag. Every item must be a ChannelState or encode
		// throws 222.
		expectedTag = 16 | 32;
	}

	@Override
	public void encodeTo(DerWriter output) throws ProtocolException 
	{
		var encoded = new DerWriter();

		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof ChannelState == false)
				throw new ProtocolException(222, "Type validation error in RDNSequence.");

			ChannelState part = (ChannelState) children.get(i);
			part.encodeTo(encoded);
		}

		encoded.wrap(expectedTag);
		output.write(encoded.toByteArray());
	}

	@Override
	protected BerElement createElement() {
		return new ChannelState();
	}
}
