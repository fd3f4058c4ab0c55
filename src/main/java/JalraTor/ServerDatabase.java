package JalraTor;

import java.util.Hashtable;

/**
 * A database of the server's catalog: its name, the provider that serves it with that provider's
 * connection string, and the privileges granted on it, by grantee. A grantee holds its privileges
 * as a principal does (a bit of a mask grants what PrivilegeSet.writeInt reads in it), and the mask.
 */
public abstract class ServerDatabase {
	private final String name;
	private final String providerName;
	private final String connectionString;
	private final Hashtable<String, PrivilegeSet> privileges = new Hashtable<String, PrivilegeSet>();
	private final Hashtable<String, Integer> privilegeBits = new Hashtable<String, Integer>();
	private DataProviderBase provider;

	protected ServerDatabase(String name, String providerName, String connectionString) {
		this.name = name;
		this.providerName = providerName;
		this.connectionString = connectionString;
	}

	public String getName() {
		return name;
	}

	public String getDatabaseName() {
		return name;
	}

	/** The database name, as the provider registry looks it up. */
	public String getCatalog() {
		return name;
	}

	/** The name of the provider that serves this database. */
	public String getProviderName() {
		return providerName;
	}

	/** The provider's connection string. */
	public String getConnectionString() {
		return connectionString;
	}

	/** The data provider mounted for this database, or null while none is. */
	public DataProviderBase getProvider() {
		return provider;
	}

	public void setProvider(DataProviderBase provider) {
		this.provider = provider;
	}

	public void grant(String grantee, int priv) throws Exception {
		synchronized (privilegeBits) {
			Integer held = privilegeBits.get(grantee);
			privilegeBits.put(grantee, (held == null ? 0 : held) | priv);
		}
		privilegesOf(grantee).writeInt(priv);
	}

	public void grant(String grantee, MySqlPrivilege privilege) throws Exception {
		privilegesOf(grantee).writeValue(privilege);
	}

	private PrivilegeSet privilegesOf(String grantee) {
		synchronized (privileges) {
			PrivilegeSet held = privileges.get(grantee);
			if (held == null) {
				held = new PrivilegeSet(grantee, "");
				privileges.put(grantee, held);
			}
			return held;
		}
	}

	/**
	 * Everyone granted anything on this database.
	 */
	public String[] getGrantees() {
		return privileges.keySet().toArray(new String[0]);
	}

	public boolean hasPrivilege(String grantee, MySqlPrivilege privilege) throws Exception {
		PrivilegeSet held = privileges.get(grantee);
		return held != null && held.matchesValue(privilege);
	}

	/**
	 * Any bit of priv that the grantee holds counts as granted.
	 */
	public boolean hasPrivilege(String grantee, int priv) throws Exception {
		Integer held = privilegeBits.get(grantee);
		return held != null && (held & priv) > 0;
	}
}
