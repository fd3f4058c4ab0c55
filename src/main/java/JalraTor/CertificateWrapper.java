package JalraTor;

/**
 * A certificate of a store, with the public key it certifies as KeyEncoding holds it.
 */
public class CertificateWrapper
{
	public Certificate3 certificate;

	public KeyEncoding key;

	public CertificateWrapper(Certificate3 certificate)
	{
		this.certificate = certificate;
		this.key = CertificateUtil.readCertificateKey(getEncoded());
	}

	public CertificateWrapper(byte[] encoded)
	{
		this(parse(encoded));
	}

	private static Certificate3 parse(byte[] encoded)
	{
		Certificate3 certificate = new Certificate3();
		certificate.parse(encoded);
		return certificate;
	}

	public byte[] getEncoded()
	{
		DerWriter writer = new DerWriter();
		certificate.encodeTo(writer);
		return writer.toByteArray();
	}
}
