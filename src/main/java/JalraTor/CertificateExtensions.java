package JalraTor;

/**
 * Container for a collection of Extensions.
 */
class CertificateExtensions extends AbstractSequence
{
	public CertificateExtensions()
	{
		// 48 is 0x30, the DER tag for a constructed SEQUENCE.
		expectedTag = 48;
	}

	@Override
	public void encodeTo(DerWriter writer) throws ProtocolException
  {
		// Elements are encoded into a temporary writer first, so the length is known before the
		// tag is wrapped around the content.
		DerWriter wTemp = new DerWriter();
		for (int i = 0; i < children.size(); i++)
    {
			// Only CertificateExtension elements are accepted; any other element fails with code 222.
			if (children.get(i) instanceof CertificateExtension)
				((CertificateExtension)children.get(i)).encodeTo(wTemp);
			else
				throw new ProtocolException(222, "Type validation error in Extensions.");
    }
		wTemp.wrap(expectedTag);
		writer.write(wTemp.toByteArray());
	}

	@Override
	protected BerElement createElement()
	{
		return new CertificateExtension();
	}

}
