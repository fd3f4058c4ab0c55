package JalraTor;

/**
 * Whether a connection is idle or busy.
 */
public enum ConnectionState {
	Idle, Busy
}
