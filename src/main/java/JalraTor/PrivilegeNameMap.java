/*
 * Base type for a named set of MySQL privilege flags: subclasses store and return one YesNoFlag
 * per MySqlPrivilege and supply their own copy, while the base keeps only the fixed name. A static
 * table shared by all instances turns each privilege constant into its MySQL keyword text.
 */
package JalraTor;

import java.util.HashMap;

/**
 * 授权映射
 * 
 */
abstract class PrivilegeNameMap {
  protected PrivilegeNameMap(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public abstract void setPrivilege(MySqlPrivilege privilege, YesNoFlag flag);

  public abstract YesNoFlag getPrivilege(MySqlPrivilege privilege);

  /**
   * Declared abstract, so each subclass must return its own copy instead of relying on
   * Object.clone.
   */
  @Override
  public abstract Object clone();

  /**
   * Returns null for a privilege missing from the table, and for null, because no null key is
   * stored.
   */
  public static String privilegeName(MySqlPrivilege privilege) {
    return PRIVILEGE_NAMES.get(privilege);
  }

  /**
   * Set once by the constructor and never changed.
   */
  private final String name;
  /**
   * Filled once by the static block with 31 entries. The text does not always follow the
   * constant's name: Grant_priv gives "GRANT OPTION", Create_tmp_table_priv gives "CREATE
   * TEMPORARY TABLES" and Show_db_priv gives "SHOW DATABASES".
   */
  private static final HashMap<MySqlPrivilege, String> PRIVILEGE_NAMES =
      new HashMap<MySqlPrivilege, String>();
  static {
    PRIVILEGE_NAMES.put(MySqlPrivilege.All_priv, "ALL");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Alter_priv, "ALTER");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Alter_routine_priv, "ALTER ROUTINE");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Create_priv, "CREATE");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Create_routine_priv, "CREATE ROUTINE");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Create_tablespace_priv, "CREATE TABLESPACE");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Create_tmp_table_priv, "CREATE TEMPORARY TABLES");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Create_user_priv, "CREATE USER");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Create_view_priv, "CREATE VIEW");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Delete_priv, "DELETE");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Drop_priv, "DROP");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Event_priv, "EVENT");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Execute_priv, "EXECUTE");
    PRIVILEGE_NAMES.put(MySqlPrivilege.File_priv, "FILE");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Grant_priv, "GRANT OPTION");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Index_priv, "INDEX");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Insert_priv, "INSERT");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Lock_tables_priv, "LOCK TABLES");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Process_priv, "PROCESS");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Proxies_priv, "PROXY");
    PRIVILEGE_NAMES.put(MySqlPrivilege.References_priv, "REFERENCES");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Reload_priv, "RELOAD");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Repl_client_priv, "REPLICATION CLIENT");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Repl_slave_priv, "REPLICATION SLAVE");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Select_priv, "SELECT");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Show_db_priv, "SHOW DATABASES");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Show_view_priv, "SHOW VIEW");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Shutdown_priv, "SHUTDOWN");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Super_priv, "SUPER");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Trigger_priv, "TRIGGER");
    PRIVILEGE_NAMES.put(MySqlPrivilege.Update_priv, "UPDATE");
  }

}
