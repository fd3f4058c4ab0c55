package JalraTor;

class ProcessStateListener extends BaseListener implements ProtocolWriter2
{
	private RemoteFileSystem state;

	public ProcessStateListener(ConnectionContext4 connectionContext) {
		super(connectionContext);
	}

	public void setState(RemoteFileSystem state) {
		this.state = state;
	}

	@Override
	protected boolean isReady() {
		// Active only while a state is attached and it has not been closed.
		return state != null && !state.isClosed();
	}

	@Override
	public void sendRequestHeader(String command, String requestId, int version, String requestType, String name, String encoding) {
	}

	@Override
	public void sendConnectionDetails(String in_uid, String application, String pid, int timeZone, String localeName, String clientId, long processId, String userName, String password, String connectionTimeout, boolean filterProcesses_, String filter) {
		// Reports connection details only when a target is set and the state is not lookup-only.
		// A time zone value of 1 is passed on as true.
		if (target != null && !state.lookupOnly) {
			target.addItem(application, timeZone==1, processId, clientId, "");
		}
	}
}
