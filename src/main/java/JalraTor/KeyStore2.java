package JalraTor;

/**
 * A certificate paired with the private key that matches it.
 */
class KeyStore2
{
    public KeyEncoding key;
    public CertificateWrapper certificate;
}
