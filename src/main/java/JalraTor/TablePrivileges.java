/*
 * Holds per-table privilege flags keyed by MySqlPrivilege, plus a static map from privilege
 * keywords to enum values. parsePrivilege upper-cases a keyword and looks it up, so 'select' and
 * 'SELECT' both give Select_priv, while null or unknown names give Unknown_priv. setPrivilege
 * stores only the fifteen kinds isSupportedPrivilege accepts and ignores the rest, and
 * getPrivilege reports NO for anything not stored. clone gives the copy its own map, so later
 * setPrivilege calls on either object do not affect the other.
 */
package JalraTor;

import java.util.HashMap;

final class TablePrivileges extends PrivilegeNameMap
{
	private final String host;
	/**
	 * A missing key reads as NO; only supported kinds are ever put here.
	 */
	private final HashMap<MySqlPrivilege, YesNoFlag> privileges;
	private static final HashMap<String, MySqlPrivilege> privilegeNames = new HashMap<String, MySqlPrivilege>();
	/**
	 * Nineteen privileges, including kinds such as Event_priv and Lock_tables_priv that
	 * setPrivilege ignores, and without All_priv.
	 */
	public static final MySqlPrivilege[] allPrivileges = {
		MySqlPrivilege.Alter_priv,
		MySqlPrivilege.Alter_routine_priv,
		MySqlPrivilege.Create_priv,
		MySqlPrivilege.Create_routine_priv,
		MySqlPrivilege.Create_tmp_table_priv,
		MySqlPrivilege.Create_view_priv,
		MySqlPrivilege.Delete_priv,
		MySqlPrivilege.Drop_priv,
		MySqlPrivilege.Event_priv,
		MySqlPrivilege.Execute_priv,
		MySqlPrivilege.Grant_priv,
		MySqlPrivilege.Index_priv,
		MySqlPrivilege.Insert_priv,
		MySqlPrivilege.Lock_tables_priv,
		MySqlPrivilege.References_priv,
		MySqlPrivilege.Select_priv,
		MySqlPrivilege.Show_view_priv,
		MySqlPrivilege.Trigger_priv,
		MySqlPrivilege.Update_priv
	};

	static {
		// Some keywords share a value: GRANT and GRANT OPTION both map to Grant_priv, and SHOW and
		// SHOW VIEW to Show_view_priv. Keys are upper case with single spaces.
		privilegeNames.put("ALL", MySqlPrivilege.All_priv);
		privilegeNames.put("ALTER", MySqlPrivilege.Alter_priv);
		privilegeNames.put("ALTER ROUTINE", MySqlPrivilege.Alter_routine_priv);
		privilegeNames.put("CREATE", MySqlPrivilege.Create_priv);
		privilegeNames.put("CREATE ROUTINE", MySqlPrivilege.Create_routine_priv);
		privilegeNames.put("CREATE TEMPORARY TABLES", MySqlPrivilege.Create_tmp_table_priv);
		privilegeNames.put("CREATE VIEW", MySqlPrivilege.Create_view_priv);
		privilegeNames.put("DELETE", MySqlPrivilege.Delete_priv);
		privilegeNames.put("DROP", MySqlPrivilege.Drop_priv);
		privilegeNames.put("EVENT", MySqlPrivilege.Event_priv);
		privilegeNames.put("EXECUTE", MySqlPrivilege.Execute_priv);
		privilegeNames.put("GRANT OPTION", MySqlPrivilege.Grant_priv);
		privilegeNames.put("GRANT", MySqlPrivilege.Grant_priv);
		privilegeNames.put("INDEX", MySqlPrivilege.Index_priv);
		privilegeNames.put("INSERT", MySqlPrivilege.Insert_priv);
		privilegeNames.put("LOCK TABLES", MySqlPrivilege.Lock_tables_priv);
		privilegeNames.put("REFERENCES", MySqlPrivilege.References_priv);
		privilegeNames.put("SELECT", MySqlPrivilege.Select_priv);
		privilegeNames.put("SHOW", MySqlPrivilege.Show_view_priv);
		privilegeNames.put("SHOW VIEW", MySqlPrivilege.Show_view_priv);
		privilegeNames.put("TRIGGER", MySqlPrivilege.Trigger_priv);
		privilegeNames.put("UPDATE", MySqlPrivilege.Update_priv);
	}

	public static MySqlPrivilege parsePrivilege(String name)
	{
		if(null == name)
			return MySqlPrivilege.Unknown_priv;
		// Upper-casing uses the default locale, and extra inner spaces, as in 'LOCK  TABLES', do
		// not match.
		if(privilegeNames.containsKey(name.toUpperCase()))
			return privilegeNames.get(name.toUpperCase());
		else
			return MySqlPrivilege.Unknown_priv;
	}

	public TablePrivileges(String host, String name)
	{
		this(host, name, new HashMap<MySqlPrivilege, YesNoFlag>());
	}

	/**
	 * Private so clone can hand over its own copy of the map.
	 */
	private TablePrivileges(String host, String name, HashMap<MySqlPrivilege, YesNoFlag> privileges)
	{
		super(name);
		this.host = host;
		this.privileges = privileges;
	}

	@Override
	public void setPrivilege(MySqlPrivilege privilege, YesNoFlag value)
	{
		// Unsupported kinds, e.g. Event_priv, are dropped silently; setting a kind again
		// overwrites its flag.
		if(isSupportedPrivilege(privilege))
			privileges.put(privilege, value);
	}

	@Override
	public YesNoFlag getPrivilege(MySqlPrivilege privilege)
	{
		if(privileges.containsKey(privilege))
			return privileges.get(privilege);
		else
			return YesNoFlag.NO;
	}

	@Override
	public Object clone()
	{
		// HashMap.clone is shallow: the map is new but its keys and flag values are shared.
		return new TablePrivileges(host, getName(), (HashMap<MySqlPrivilege, YesNoFlag>)privileges.clone());
	}

	private static boolean isSupportedPrivilege(MySqlPrivilege privilege)
	{
		if(MySqlPrivilege.Select_priv == privilege)
			return true;
		else if(MySqlPrivilege.Insert_priv == privilege)
			return true;
		else if(MySqlPrivilege.Update_priv == privilege)
			return true;
		else if(MySqlPrivilege.Delete_priv == privilege)
			return true;
		else if(MySqlPrivilege.Create_priv == privilege)
			return true;
		else if(MySqlPrivilege.Drop_priv == privilege)
			return true;
		else if(MySqlPrivilege.Grant_priv == privilege)
			return true;
		else if(MySqlPrivilege.References_priv == privilege)
			return true;
		else if(MySqlPrivilege.Index_priv == privilege)
			return true;
		else if(MySqlPrivilege.Alter_priv == privilege)
			return true;
		else if(MySqlPrivilege.Create_view_priv == privilege)
			return true;
		else if(MySqlPrivilege.Show_view_priv == privilege)
			return true;
		else if(MySqlPrivilege.Trigger_priv == privilege)
			return true;
		else if(MySqlPrivilege.Execute_priv == privilege)
			return true;
		else if(MySqlPrivilege.All_priv == privilege)
			return true;
		return false;
	}
}
