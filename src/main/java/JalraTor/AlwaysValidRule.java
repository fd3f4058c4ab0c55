/*
 * A privilege map that ignores every write, reports YES for any privilege asked, and returns
 * itself when cloned.
 */
package JalraTor;

final class AlwaysValidRule extends PrivilegeNameMap {
  public AlwaysValidRule(String name) {
    super(name);
  }
  
  @Override
  public void setPrivilege(MySqlPrivilege privilege, YesNoFlag flag) {}
  
  @Override
  public YesNoFlag getPrivilege(MySqlPrivilege privilege) {
    return YesNoFlag.YES;
  }
  
  @Override
  public Object clone() {
    return this;
  }
}
