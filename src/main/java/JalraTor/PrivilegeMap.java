/*
 * Maps MySQL privilege names to MySqlPrivilege values and keeps a yes/no flag for each privilege
 * in every named instance. The static table turns text such as grant names into privileges through
 * fromName. Each instance holds its own HashMap, which set and get write and read, and a privilege
 * that was never set reads as NO.
 */
package JalraTor;

import java.util.HashMap;

final class PrivilegeMap extends PrivilegeNameMap
  {
	/**
	 * Lists 29 privileges; All_priv, Process_priv and Unknown_priv are not among them, though the
	 * name table maps the first two.
	 */
	public static final MySqlPrivilege[] allPrivileges = new MySqlPrivilege[] {
			MySqlPrivilege.Alter_priv,
			MySqlPrivilege.Alter_routine_priv,
		  MySqlPrivilege.Create_priv,
		  MySqlPrivilege.Create_routine_priv,
		  MySqlPrivilege.Create_tablespace_priv,
		  MySqlPrivilege.Create_tmp_table_priv,
		  MySqlPrivilege.Create_user_priv,
		  MySqlPrivilege.Create_view_priv,
		  MySqlPrivilege.Delete_priv,
		  MySqlPrivilege.Drop_priv,
		  MySqlPrivilege.Event_priv,
		  MySqlPrivilege.Execute_priv,
		  MySqlPrivilege.File_priv,
			MySqlPrivilege.Grant_priv,
			MySqlPrivilege.Index_priv,
		  MySqlPrivilege.Insert_priv,
		  MySqlPrivilege.Lock_tables_priv,
		  MySqlPrivilege.Proxies_priv,
		  MySqlPrivilege.References_priv,
		  MySqlPrivilege.Reload_priv,
		  MySqlPrivilege.Repl_client_priv,
		  MySqlPrivilege.Repl_slave_priv,
		  MySqlPrivilege.Select_priv,
		  MySqlPrivilege.Show_db_priv,
		  MySqlPrivilege.Show_view_priv,
			MySqlPrivilege.Shutdown_priv,
		  MySqlPrivilege.Super_priv,
		  MySqlPrivilege.Trigger_priv,
		  MySqlPrivilege.Update_priv
	};
	/**
	 * Filled once by the static block below, with upper-case names as keys. Some names share a
	 * value: GRANT and GRANT OPTION both give Grant_priv, and SHOW and SHOW DATABASES both give
	 * Show_db_priv.
	 */
	private static final HashMap<String,MySqlPrivilege> privilegesByName = new HashMap<String,MySqlPrivilege>();
	static
	{
		PrivilegeMap.privilegesByName.put("ALL", MySqlPrivilege.All_priv);
		PrivilegeMap.privilegesByName.put("ALTER", MySqlPrivilege.Alter_priv);
		PrivilegeMap.privilegesByName.put("ALTER ROUTINE", MySqlPrivilege.Alter_routine_priv);
		PrivilegeMap.privilegesByName.put("CREATE", MySqlPrivilege.Create_priv);
		PrivilegeMap.privilegesByName.put("CREATE ROUTINE", MySqlPrivilege.Create_routine_priv);
		PrivilegeMap.privilegesByName.put("CREATE TABLESPACE", MySqlPrivilege.Create_tablespace_priv);
		PrivilegeMap.privilegesByName.put("CREATE TEMPORARY TABLES", MySqlPrivilege.Create_tmp_table_priv);
		PrivilegeMap.privilegesByName.put("CREATE USER", MySqlPrivilege.Create_user_priv);
		PrivilegeMap.privilegesByName.put("CREATE VIEW", MySqlPrivilege.Create_view_priv);
		PrivilegeMap.privilegesByName.put("DELETE", MySqlPrivilege.Delete_priv);
		PrivilegeMap.privilegesByName.put("DROP", MySqlPrivilege.Drop_priv);
		PrivilegeMap.privilegesByName.put("EVENT", MySqlPrivilege.Event_priv);
		PrivilegeMap.privilegesByName.put("EXECUTE", MySqlPrivilege.Execute_priv);
		PrivilegeMap.privilegesByName.put("FILE", MySqlPrivilege.File_priv);
		PrivilegeMap.privilegesByName.put("GRANT OPTION", MySqlPrivilege.Grant_priv);
		PrivilegeMap.privilegesByName.put("GRANT", MySqlPrivilege.Grant_priv);
		PrivilegeMap.privilegesByName.put("INDEX", MySqlPrivilege.Index_priv);
		PrivilegeMap.privilegesByName.put("INSERT", MySqlPrivilege.Insert_priv);
		PrivilegeMap.privilegesByName.put("LOCK TABLES", MySqlPrivilege.Lock_tables_priv);
		PrivilegeMap.privilegesByName.put("PROCESS", MySqlPrivilege.Process_priv);
		PrivilegeMap.privilegesByName.put("PROXY", MySqlPrivilege.Proxies_priv);
		PrivilegeMap.privilegesByName.put("REFERENCES", MySqlPrivilege.References_priv);
		PrivilegeMap.privilegesByName.put("RELOAD", MySqlPrivilege.Reload_priv);
		PrivilegeMap.privilegesByName.put("REPLICATION CLIENT", MySqlPrivilege.Repl_client_priv);
		PrivilegeMap.privilegesByName.put("REPLICATION SLAVE", MySqlPrivilege.Repl_slave_priv);
		PrivilegeMap.privilegesByName.put("SELECT", MySqlPrivilege.Select_priv);
		PrivilegeMap.privilegesByName.put("SHOW", MySqlPrivilege.Show_db_priv);
		PrivilegeMap.privilegesByName.put("SHOW DATABASES", MySqlPrivilege.Show_db_priv);
		PrivilegeMap.privilegesByName.put("SHOW VIEW", MySqlPrivilege.Show_view_priv);
		PrivilegeMap.privilegesByName.put("SHUTDOWN", MySqlPrivilege.Shutdown_priv);
		PrivilegeMap.privilegesByName.put("SUPER", MySqlPrivilege.Super_priv);
		PrivilegeMap.privilegesByName.put("TRIGGER", MySqlPrivilege.Trigger_priv);
		PrivilegeMap.privilegesByName.put("UPDATE", MySqlPrivilege.Update_priv);

	}

	/**
	 * Matching ignores case because the name is upper-cased before lookup, so "alter routine"
	 * gives Alter_routine_priv; an unlisted name such as "USAGE" gives Unknown_priv.
	 */
	public static MySqlPrivilege fromName(String nm)
	{
		// Null is handled first so toUpperCase is never called on it.
		if(null == nm)return MySqlPrivilege.Unknown_priv;
		if(PrivilegeMap.privilegesByName.containsKey(nm.toUpperCase()))
		{
			return PrivilegeMap.privilegesByName.get(nm.toUpperCase());
		}
		return MySqlPrivilege.Unknown_priv;
	}

	/**
	 * Holds only the privileges set on this instance; a later set for the same privilege replaces
	 * the earlier flag.
	 */
	private final HashMap<MySqlPrivilege, YesNoFlag> privileges;

	public PrivilegeMap(String name)
	{
		this(name, new HashMap<MySqlPrivilege, YesNoFlag>());
	}
  /**
   * Lets clone pass in an already copied map, while the public constructor starts from an empty
   * one.
   */
  private PrivilegeMap(String name, HashMap<MySqlPrivilege, YesNoFlag> privs)
  {
  	super(name);
    this.privileges = privs;
  }

	@Override
	public void setPrivilege(MySqlPrivilege priv, YesNoFlag value)
	{
		this.privileges.put(priv,value);
	}

	@Override
	public YesNoFlag getPrivilege(MySqlPrivilege priv)
	{
		if(this.privileges.containsKey(priv))
		{
			return this.privileges.get(priv);
		}
		return YesNoFlag.NO;
	}

	/**
	 * set and get are plain aliases of setPrivilege and getPrivilege.
	 */
	public void set(MySqlPrivilege priv, YesNoFlag value)
	{
		setPrivilege(priv, value);
	}

	public YesNoFlag get(MySqlPrivilege priv)
	{
		return getPrivilege(priv);
	}

	@Override
	public Object clone()
	{
		// HashMap.clone gives the copy its own map, so later sets on either object do not affect
		// the other; the name is carried over.
		return new PrivilegeMap(getName(),(HashMap<MySqlPrivilege, YesNoFlag>)this.privileges.clone());
	}
  
  }
