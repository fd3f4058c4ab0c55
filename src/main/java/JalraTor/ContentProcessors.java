package JalraTor;

import cdata.sql.ILogger;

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
}
