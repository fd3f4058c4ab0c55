/*
 * Forwards Kerberos client log output to an HttpRequest logger, prefixing each message with
 * "[Kerberos]" and tagging it "Kerberos"; once the logger is null, every call is a no-op.
 */
package JalraTor;

class KerberosLogger extends KerberosClientBase {
	private HttpRequest logger = null;
	
	public KerberosLogger(Object msgSent, Object msgRecd, HttpRequest logger) {
		super (msgSent, msgRecd);
		this.logger = logger;
	}
	
	@Override
	public void logMessage(int msgType, String kc, String host) {
		if (logger == null)
			return;
		logger.log(msgType, "[Kerberos] " + kc, "Kerberos");
	}
	
	@Override
	public void logTrace(int direction, String description) {
		if (logger == null)
			return;
		// Trace lines always use level 3, whatever the direction.
		logger.log(3, "[Kerberos] Direction: " + direction + ", Description: " + description, "Kerberos");
	}
	
	/**
	 * Detaches the logger so later log calls return at once.
	 */
	public void clearLogger() {
		logger = null;
	}
}
