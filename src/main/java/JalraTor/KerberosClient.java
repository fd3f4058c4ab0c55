package JalraTor;

/**
 * The Kerberos client under KerberosClientWrapper: its log lines and exchange go to the wrapper as
 * events.
 */
public class KerberosClient extends KerberosClientBase {

	public KerberosClient(Object listener, Object owner) {
		super(listener, owner);
	}

	@Override
	public void logMessage(int level, String message, String type) {
		if (listener instanceof StatusListener2) {
			((StatusListener2) listener).onEvent(level, type, message);
		}
	}

	@Override
	public void logTrace(int direction, String description) {
		if (listener instanceof StatusListener2) {
			((StatusListener2) listener).onEvent(3, "Packet", (direction == 1 ? "Sent: " : "Received: ") + description);
		}
	}
}
