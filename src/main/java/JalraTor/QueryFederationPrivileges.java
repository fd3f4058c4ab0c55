/*
 * Privilege source for a fixed database: grants are ignored, no grantees are listed, and checks
 * follow fixed rules whatever the grantee.
 */
package JalraTor;

final class QueryFederationPrivileges extends ServerDatabase 
{
	public QueryFederationPrivileges()
	{
		super("CData", "QueryFederation", "");
    }

	public static final String PROVIDER_NAME = "CData";

	/**
	 * Has no effect; both hasPrivilege overloads ignore grants.
	 */
	@Override
	public void grant(String grantee, int priv) throws Exception
    {
		
	}

	@Override
	public void grant(String grantee, MySqlPrivilege privilege) throws Exception
	{
		
	}

	@Override
	public String[] getGrantees()
	{
		return new String[0];
	}

	@Override
	public boolean hasPrivilege(String grantee, MySqlPrivilege privilege) throws Exception
	{
		// Only these four privileges are allowed.
		return privilege == MySqlPrivilege.Select_priv || 
			   privilege == MySqlPrivilege.Show_db_priv || 
			   privilege == MySqlPrivilege.Show_view_priv || 
			   privilege == MySqlPrivilege.Execute_priv;
    }

	@Override
	public boolean hasPrivilege(String grantee, int priv) throws Exception
    {
        // True when priv shares any bit with the mask: 0x08 and 0x1F pass, 0x01 fails.
        return (priv & privilegeMask) > 0;
	}

	private final int privilegeMask = 0x18;

}
