package JalraTor;

/**
 * All behaviour comes from BaseListener.
 */
class EventRegistry extends BaseListener implements Tracker {
	
	public EventRegistry(ConnectionContext4 context) {
		super(context);
	}
	
}
