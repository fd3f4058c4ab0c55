package JalraTor;

class DerRdnSequence extends AbstractSequence
{
	public DerRdnSequence()
	{
		// Tag 48 (0x30) is the DER SEQUENCE tag.
		expectedTag = 48;
	}

	@Override
	public void encodeTo(DerWriter writer) throws ProtocolException
	{
		// Every element must be an Asn1Any; any other type aborts the whole encoding with
		// error 222 before anything is written.
		DerWriter content = new DerWriter();
		for (int i = 0; i < children.size(); i++)
		{
			if (!(children.get(i) instanceof Asn1Any))
			{
				throw new ProtocolException(222, "Type validation error in RDNSequence.");
			}
			((Asn1Any) children.get(i)).encodeTo(content);
		}
		content.wrap(expectedTag);
		writer.write(content.toByteArray());
	}

	@Override
	protected BerElement createElement()
	{
		return new Asn1Any();
	}
}
