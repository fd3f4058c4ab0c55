package JalraTor;

/**
 * SEQUENCE (tag 48) made of three fixed sections in order.
 */
class X509CertificateStructure extends BerElement
{
	TbsCertificate firstSection = new TbsCertificate();

	AlgorithmIdentifier secondSection = new AlgorithmIdentifier();

	DerBitString thirdSection = new DerBitString();

	byte[] encodedBytes = null;

	public X509CertificateStructure()
	{
		expectedTag = 48;
	}

	@Override
	public void encodeTo(DerWriter writer) throws ProtocolException
	{
		// Captured bytes are written unchanged; otherwise the three sections are encoded again in
		// order.
		if (encodedBytes != null)
		{
			writer.write(encodedBytes);
		}
		else
		{
			DerWriter content = new DerWriter();
			firstSection.encodeTo(content);
			secondSection.encodeTo(content);
			thirdSection.encodeTo(content);
			content.wrap(expectedTag);
			writer.write(content.toByteArray());
		}
	}

	// Decodes the three sections in order, stopping at the first incomplete one
	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		offset = firstSection.decodeFrom(data, offset);
		if (!firstSection.finished)
		{
			return offset;
		}
		else
		{
			offset = secondSection.decodeFrom(data, offset);
			if (!secondSection.finished)
			{
				return offset;
			}
			else
			{
				offset = thirdSection.decodeFrom(data, offset);
				if (!thirdSection.finished)
				{
					return offset;
				}
				else
				{
					// The end-of-contents marker is skipped only after all three sections have
					// decoded.
					offset = skipEndOfContents(data, offset);
					return offset;
				}
			}
		}
	}
}
