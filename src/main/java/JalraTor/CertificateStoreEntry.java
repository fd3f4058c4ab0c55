package JalraTor;

class CertificateStoreEntry
{
	public KeyEncoding state = null;

	public CertificateWrapper connection = null;

	public Pkcs12Reader cookies = null;

	public CertificateKeyPair keyStore = null;

	public CertificateChain tokenStore = null;

	public ProxyConfig proxyConfig = null;

	public LogWriter logWriter = null;

	/**
	 * Starts as the shared empty array, not null.
	 */
	public byte[] defaultBuffer = SettingsBase.EMPTY_BYTES;

}
