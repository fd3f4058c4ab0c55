package JalraTor;

import cdata.sql.ILogger;

import java.security.KeyStoreException;

/**
 * The processor a connection starts with.
 */
final class ContentProcessors
{
	/**
	 * Not enabled: the caller's own check of the certificate stands, so this one leaves accept as
	 * it finds it.
	 */
	static final ContentProcessor DEFAULT = new ContentProcessor() {
		public void validateCertificate(ILogger logger, byte[] certificate, Object source, boolean[] accept) {
		}

		public boolean isEnabled() {
			return false;
		}
	};

	private ContentProcessors()
	{
	}

	/**
	 * With the platform security API the platform trust store checks the certificate
	 * (SSLServerCert=* makes it accept any certificate) and a trust store that cannot be read
	 * rejects every certificate; otherwise the default processor leaves the check to the caller,
	 * which matches the certificate against SSLServerCert.
	 */
	static ContentProcessor forServerCert(String sslServerCert)
	{
		if (!SettingsBase.useDefaultTrustManager()) {
			return DEFAULT;
		}
		try {
			return new ServerCertificateValidator(null, "*".equals(sslServerCert));
		}
		catch (KeyStoreException e) {
			return SslValidator.instance;
		}
	}
}
