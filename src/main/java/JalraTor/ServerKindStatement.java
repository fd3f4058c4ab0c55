package JalraTor;

/**
 * A catalog database that records which server dialect it is reached through; MySQL unless set.
 */
public abstract class ServerKindStatement extends ServerDatabase {
	private ServerKind serverKind = ServerKind.MySQL;

	protected ServerKindStatement(String name, String providerName, String connectionString) {
		super(name, providerName, connectionString);
	}

	public ServerKind getServerKind() {
		return serverKind;
	}

	public void setServerKind(ServerKind serverKind) {
		this.serverKind = serverKind;
	}
}
