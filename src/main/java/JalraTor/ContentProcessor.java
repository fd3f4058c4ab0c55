package JalraTor;

import cdata.sql.ILogger;

/**
 * Checks the certificate a server presents. An enabled processor gives the verdict itself; for
 * one that is not, the caller checks the certificate against the configured one.
 */
public interface ContentProcessor
{
	/**
	 * Checks the certificate and sets accept[0] to the verdict.
	 */
	void validateCertificate(ILogger logger, byte[] certificate, Object source, boolean[] accept);

	boolean isEnabled();
}
