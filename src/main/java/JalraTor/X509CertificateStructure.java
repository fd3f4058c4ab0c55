/*
 * Models a certificate as a DER SEQUENCE of its to-be-signed part, its signature algorithm and its
 * signature value. It encodes from stored bytes when they are present, and otherwise from the
 * three parts in order.
 */
package JalraTor;

class X509CertificateStructure extends BerElement
{
	TbsCertificate tbsCertificate = new TbsCertificate();

	AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier();

	DerBitString signatureValue = new DerBitString();

	byte[] encodedBytes = null;

	public X509CertificateStructure()
	{
		expectedTag = 48;
	}

	@Override
	public void encodeTo(DerWriter writer) throws ProtocolException
	{
		// Stored bytes take precedence, so changes to the three fields are not written while
		// encodedBytes is set.
		if (encodedBytes != null)
		{
			writer.write(encodedBytes);
		}
		else
		{
			DerWriter content = new DerWriter();
			tbsCertificate.encodeTo(content);
			signatureAlgorithm.encodeTo(content);
			signatureValue.encodeTo(content);
			content.wrap(expectedTag);
			writer.write(content.toByteArray());
		}
	}

	// Decodes the three sections in order, stopping at the first incomplete one
	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		offset = tbsCertificate.decodeFrom(data, offset);
		if (!tbsCertificate.finished)
		{
			return offset;
		}
		else
		{
			offset = signatureAlgorithm.decodeFrom(data, offset);
			if (!signatureAlgorithm.finished)
			{
				return offset;
			}
			else
			{
				offset = signatureValue.decodeFrom(data, offset);
				if (!signatureValue.finished)
				{
					return offset;
				}
				else
				{
					// The end-of-contents step runs only after all three parts have finished.
					offset = skipEndOfContents(data, offset);
					return offset;
				}
			}
		}
	}
}
