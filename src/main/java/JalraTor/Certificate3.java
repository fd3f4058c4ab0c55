package JalraTor;

/**
 * One ExtendedCertificateOrCertificate of a certificate set: an X.509 certificate SEQUENCE (tag
 * 48). A decoded certificate keeps its bytes, so it is written back exactly as it was read.
 */
class Certificate3 extends BerElement
{
	X509CertificateStructure certificate = new X509CertificateStructure();

	public Certificate3()
	{
		expectedTag = 48;
	}

	public void writeTo(DerWriter writer) throws ProtocolException
	{
		certificate.encodeTo(writer);
	}

	@Override
	public void encodeTo(DerWriter writer) throws ProtocolException
	{
		writeTo(writer);
	}

	@Override
	public int decodeFrom(byte[] content, int offset) throws ProtocolException
	{
		if (finished)
			return offset;

		offset = certificate.decodeFrom(content, offset);
		if (certificate.finished)
		{
			certificate.encodedBytes = certificate.getBytes(content);
			finished = true;
		}
		return offset;
	}

	public void parse(byte[] content) throws ProtocolException
	{
		decode(content);
	}
}
