package JalraTor;

/**
 * A certificate paired with the private key that matches it.
 */
class CertificateKeyPair
{
    public KeyEncoding key;
    public CertificateWrapper certificate;
}
