package JalraTor;

/**
 * The client certificate of a proxy connection, with its key.
 */
class ProxyConfig
{
    public CertificateWrapper certificate;
    public KeyEncoding key;
}
