/*
 * Read-only database provider for INFORMATION_SCHEMA: both grant overloads do nothing, the
 * privilege checks accept only read-type requests, and the grantee list is always empty.
 */
package JalraTor;

/**
 * Provider for the INFORMATION_SCHEMA database.
 */
final class InformationSchemaProvider extends ServerDatabase {
	/**
	 * hasPrivilege by bits accepts any requested view type that shares a bit with 0x18.
	 */
	private final int mask = 0x18;

	public InformationSchemaProvider() {
		super("INFORMATION_SCHEMA", "ProviderBase", "database=INFORMATION_SCHEMA");
	}

	/**
	 * Only the catalog name changes; the connection string still names INFORMATION_SCHEMA.
	 */
	public InformationSchemaProvider(String catalog) {
		super(catalog, "ProviderBase", "database=INFORMATION_SCHEMA");
	}

	/**
	 * Grants are ignored, so hasPrivilege answers never change.
	 */
	@Override
	public void grant(String dbName, int viewTypes) throws Exception {
	}

	@Override
	public void grant(String dbName, MySqlPrivilege privilege) throws Exception {
	}

	@Override
	public boolean hasPrivilege(String dbName, int viewTypes) throws Exception {
		// Access is granted when any requested bit is also set in 0x18; for example viewTypes 0x08
		// gives 0x08 > 0, so true, while 0x04 gives 0, so false.
		return (viewTypes & mask) > 0;
	}

	@Override
	public boolean hasPrivilege(String dbName, MySqlPrivilege privilege) throws Exception {
		//read-only
		return privilege == MySqlPrivilege.Select_priv || privilege == MySqlPrivilege.Show_db_priv
				|| privilege == MySqlPrivilege.Show_view_priv || privilege == MySqlPrivilege.Execute_priv;
	}

	@Override
	public String[] getGrantees() {
		return new String[] {};
	}
}
