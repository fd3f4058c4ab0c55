/*
 * Descriptor for the admin user that grants every integer privilege, answers named privileges
 * through an AlwaysValidRule built from its own name, ignores both privilege writes, and returns a
 * CopiedMetaItem wrapping itself from both copy and clone.
 */
package JalraTor;

final class AdminPrincipal extends BaseDescriptor {
	public static final String ADMIN_USER = "admin";
	private final PrivilegeNameMap permissions;

	public AdminPrincipal(String userName) {
		super(ADMIN_USER, userName);

		permissions = new AlwaysValidRule(getName());
	}

	@Override
	public void writeInt(int value) {
		// ignored
	}

	@Override
	public void writeValue(MySqlPrivilege access) {
		// ignored
	}

	@Override
	public boolean matchesInt(int privilege) throws Exception {
		return true;
	}

	@Override
	public boolean matchesValue(MySqlPrivilege access) throws Exception {
		return permissions.getPrivilege(access) == YesNoFlag.YES;
	}

	@Override
	public BaseDescriptor copy() {
		return new CopiedMetaItem(getName(), this);
	}

	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}
}
