/*
 * Decides whether a user may run a statement type. Two static tables give each of 22 statement
 * types a scope and the MySqlPrivilege it needs. System-scope statements are checked against the
 * user's node in the NamedItemStore. Table-scope statements are handed to the ServerDatabase set
 * by create.
 */
package JalraTor;

import java.util.HashMap;

class PrivilegeChecker {
	static enum PrivilegeScope {
		SYSTEM, TABLE
	}

	private static final HashMap<StatementType2, PrivilegeScope> scopeMap;
	private static final HashMap<StatementType2, MySqlPrivilege> privilegeMap;
	private final NamedItemStore connection;
	private ServerDatabase checker;

	static {
		// Both tables list the same statement types, so any type with a scope also has a
		// privilege; for example REVOKE is a system check needing Grant_priv, and UPSERT a table
		// check needing Update_priv.
		scopeMap = new HashMap<StatementType2, PrivilegeScope>();
		scopeMap.put(StatementType2.ALTER, PrivilegeScope.SYSTEM);
		scopeMap.put(StatementType2.COM_FIELD_LIST, PrivilegeScope.TABLE);
		scopeMap.put(StatementType2.CREATE_DATABASE, PrivilegeScope.SYSTEM);
		scopeMap.put(StatementType2.CREATE_USER, PrivilegeScope.SYSTEM);
		scopeMap.put(StatementType2.CREATE_TABLE, PrivilegeScope.SYSTEM);
		scopeMap.put(StatementType2.DROP, PrivilegeScope.SYSTEM);
		scopeMap.put(StatementType2.DELETE, PrivilegeScope.TABLE);
		scopeMap.put(StatementType2.GRANT, PrivilegeScope.SYSTEM);
		scopeMap.put(StatementType2.INSERT, PrivilegeScope.TABLE);
		scopeMap.put(StatementType2.REVOKE, PrivilegeScope.SYSTEM);
		scopeMap.put(StatementType2.SHOW_COLUMNS, PrivilegeScope.TABLE);
		scopeMap.put(StatementType2.SHOW_TABLES, PrivilegeScope.TABLE);
		scopeMap.put(StatementType2.SHOW_OTHERS, PrivilegeScope.SYSTEM);
		scopeMap.put(StatementType2.SELECT, PrivilegeScope.TABLE);
		scopeMap.put(StatementType2.SELECT_VARIABLE, PrivilegeScope.SYSTEM);
		scopeMap.put(StatementType2.SET, PrivilegeScope.SYSTEM);
		scopeMap.put(StatementType2.UPSERT, PrivilegeScope.TABLE);
		scopeMap.put(StatementType2.UPDATE, PrivilegeScope.TABLE);
		scopeMap.put(StatementType2.USE, PrivilegeScope.SYSTEM);
		scopeMap.put(StatementType2.EXEC, PrivilegeScope.TABLE);
		scopeMap.put(StatementType2.OTHERS, PrivilegeScope.SYSTEM);
		scopeMap.put(StatementType2.DESCRIBE, PrivilegeScope.TABLE);
		privilegeMap = new HashMap<StatementType2, MySqlPrivilege>();
		privilegeMap.put(StatementType2.ALTER, MySqlPrivilege.Alter_priv);
		privilegeMap.put(StatementType2.COM_FIELD_LIST, MySqlPrivilege.Select_priv);
		privilegeMap.put(StatementType2.CREATE_DATABASE, MySqlPrivilege.Create_priv);
		privilegeMap.put(StatementType2.CREATE_USER, MySqlPrivilege.Create_user_priv);
		privilegeMap.put(StatementType2.CREATE_TABLE, MySqlPrivilege.Create_priv);
		privilegeMap.put(StatementType2.DROP, MySqlPrivilege.Drop_priv);
		privilegeMap.put(StatementType2.DELETE, MySqlPrivilege.Delete_priv);
		privilegeMap.put(StatementType2.GRANT, MySqlPrivilege.Grant_priv);
		privilegeMap.put(StatementType2.INSERT, MySqlPrivilege.Insert_priv);
		privilegeMap.put(StatementType2.REVOKE, MySqlPrivilege.Grant_priv);
		privilegeMap.put(StatementType2.SHOW_COLUMNS, MySqlPrivilege.Select_priv);
		privilegeMap.put(StatementType2.SHOW_TABLES, MySqlPrivilege.Select_priv);
		privilegeMap.put(StatementType2.SHOW_OTHERS, MySqlPrivilege.Show_db_priv);
		privilegeMap.put(StatementType2.SELECT, MySqlPrivilege.Select_priv);
		privilegeMap.put(StatementType2.SELECT_VARIABLE, MySqlPrivilege.Select_priv);
		privilegeMap.put(StatementType2.SET, MySqlPrivilege.Super_priv);
		privilegeMap.put(StatementType2.UPSERT, MySqlPrivilege.Update_priv);
		privilegeMap.put(StatementType2.UPDATE, MySqlPrivilege.Update_priv);
		privilegeMap.put(StatementType2.USE, MySqlPrivilege.Show_db_priv);
		privilegeMap.put(StatementType2.EXEC, MySqlPrivilege.Execute_priv);
		privilegeMap.put(StatementType2.OTHERS, MySqlPrivilege.Show_db_priv);
		privilegeMap.put(StatementType2.DESCRIBE, MySqlPrivilege.Select_priv);
	}

	private PrivilegeChecker(final NamedItemStore c) {
		this.connection = c;
	}

	/**
	 * Returns null for a statement type missing from privilegeMap.
	 */
	protected MySqlPrivilege getPrivilege(final StatementType2 v) {
		return PrivilegeChecker.privilegeMap.get(v);
	}

	private void setChecker(final ServerDatabase s) {
		this.checker = s;
	}

	public boolean hasPrivilege(final String u, final StatementType2 v) throws Exception {
		if (scopeOf(v) == PrivilegeScope.SYSTEM) {
			final BaseDescriptor vUser = this.connection.getNode(u);
			// A user name not found in the store fails the system check at once, without reaching
			// matchesValue.
			if (null == vUser) {
				return false;
			}
			return vUser.matchesValue(this.getPrivilege(v));
		} else {
			// Without a ServerDatabase every table-scope check fails.
			if (null == this.checker) {
				return false;
			}
			return this.checker.hasPrivilege(u, this.getPrivilege(v));
		}
	}

	/**
	 * The only way to build an instance, since the constructor is private; a null ServerDatabase
	 * is accepted and makes table-scope checks return false.
	 */
	public static PrivilegeChecker create(final NamedItemStore s, final ServerDatabase p) throws Exception {
		final PrivilegeChecker c = new PrivilegeChecker(s);
		c.setChecker(p);
		return c;
	}

	/**
	 * Statement types missing from scopeMap fall back to SYSTEM, so they are checked against the
	 * user node with the null privilege that getPrivilege returns for them.
	 */
	private static PrivilegeScope scopeOf(final StatementType2 v) {
		if (PrivilegeChecker.scopeMap.containsKey(v)) {
			return PrivilegeChecker.scopeMap.get(v);
		} else {
			return PrivilegeScope.SYSTEM;
		}
	}
}
