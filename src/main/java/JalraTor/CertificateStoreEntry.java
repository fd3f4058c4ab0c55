/*
 * Plain holder grouping a key, certificate, PKCS#12 reader, key pair, chain, proxy settings and
 * log writer; the object fields start null.
 */
package JalraTor;

class CertificateStoreEntry
{
	public KeyEncoding key = null;

	public CertificateWrapper certificate = null;

	public Pkcs12Reader pkcs12 = null;

	public CertificateKeyPair keyStore = null;

	public CertificateChain chain = null;

	public ProxyConfig proxyConfig = null;

	public LogWriter logWriter = null;

	public byte[] defaultBuffer = SettingsBase.EMPTY_BYTES;

}
