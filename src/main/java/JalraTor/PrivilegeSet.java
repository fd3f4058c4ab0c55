/*
 * Holds MySQL privilege flags in a PrivilegeMap and translates between them and an integer bit
 * mask. writeInt turns each set bit into YES flags and never clears any. matchesInt tests exactly
 * one bit value, and matchesValue tests a named privilege, with All_priv granting everything.
 * Copies wrap a cloned map.
 */
package JalraTor;

final class PrivilegeSet extends BaseDescriptor {
	private final PrivilegeMap privileges;
	public static final int CREATE_FLAG = 32;
	public static final int DROP_FLAG = 64;
	public static final int GRANT_FLAG = 128;

	public PrivilegeSet(String name, String label) {
		super(StringUtils3.defaultIfNull(name, ""), StringUtils3
				.nullToDefault(label, ""));
		privileges = new PrivilegeMap(name);
	}

	private PrivilegeSet(PrivilegeMap privileges) {
		super(null, null);
		this.privileges = privileges;
	}

	@Override
	public BaseDescriptor copy() {
		// The inner set gets a clone of the map and a null name and label; the name is carried by
		// the CopiedMetaItem wrapper instead.
		return new CopiedMetaItem(getName(), new PrivilegeSet(
				(PrivilegeMap) privileges.clone()));
	}

	@Override
	public void writeInt(int value) {
		// Example: 72 = 64 + 8 sets Drop_priv and Select_priv. The create bit also grants
		// Create_user_priv, and the 16 bit grants both show privileges.
		if ((CREATE_FLAG & value) > 0) {
			privileges.set(MySqlPrivilege.Create_priv, YesNoFlag.YES);
			privileges.set(MySqlPrivilege.Create_user_priv, YesNoFlag.YES);
		}
		if ((DROP_FLAG & value) > 0) {
			privileges.set(MySqlPrivilege.Drop_priv, YesNoFlag.YES);
		}
		if ((GRANT_FLAG & value) > 0) {
			privileges.set(MySqlPrivilege.Grant_priv, YesNoFlag.YES);
		}
		if ((1 & value) > 0)
			privileges.set(MySqlPrivilege.Insert_priv, YesNoFlag.YES);
		if ((2 & value) > 0)
			privileges.set(MySqlPrivilege.Update_priv, YesNoFlag.YES);
		if ((4 & value) > 0)
			privileges.set(MySqlPrivilege.Delete_priv, YesNoFlag.YES);
		if ((8 & value) > 0)
			privileges.set(MySqlPrivilege.Select_priv, YesNoFlag.YES);
		if ((16 & value) > 0) {
			privileges.set(MySqlPrivilege.Show_db_priv, YesNoFlag.YES);
			privileges.set(MySqlPrivilege.Show_view_priv, YesNoFlag.YES);
		}
	}

	@Override
	public void writeValue(MySqlPrivilege priv) {
		privileges.set(priv, YesNoFlag.YES);
	}

	@Override
	public boolean matchesInt(int priv) throws Exception {
		YesNoFlag flag = YesNoFlag.NO;
		if (1 == priv) {
			flag = privileges.get(MySqlPrivilege.Insert_priv);
		} else if (2 == priv) {
			flag = privileges.get(MySqlPrivilege.Update_priv);
		} else if (4 == priv) {
			flag = privileges.get(MySqlPrivilege.Delete_priv);
		} else if (8 == priv) {
			flag = privileges.get(MySqlPrivilege.Select_priv);
		} else if (16 == priv) {
			flag = privileges.get(MySqlPrivilege.Show_db_priv);
		} else if (CREATE_FLAG == priv) {
			flag = privileges.get(MySqlPrivilege.Create_priv);
		} else if (DROP_FLAG == priv) {
			flag = privileges.get(MySqlPrivilege.Drop_priv);
		} else if (GRANT_FLAG == priv) {
			flag = privileges.get(MySqlPrivilege.Grant_priv);
		}

		return flag == YesNoFlag.YES;
	}

	@Override
	public boolean matchesValue(MySqlPrivilege priv) throws Exception {
		// All_priv set to YES overrides every individual flag.
		if (YesNoFlag.YES == privileges.get(MySqlPrivilege.All_priv)) {
			return true;
		} else {
			return privileges.get(priv) == YesNoFlag.YES;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
