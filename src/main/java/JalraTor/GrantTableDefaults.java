package JalraTor;

/**
 * Builds rows of the mysql.db grant table: every row starts from host "%" and "N" for each
 * privilege column, and the values set for it override those.
 */
final class GrantTableDefaults extends PropertyBuilder {
	private static final String[] PRIVILEGE_COLUMNS = {
		"Select_priv", "Insert_priv", "Update_priv", "Delete_priv", "Create_priv", "Drop_priv",
		"Grant_priv", "References_priv", "Index_priv", "Alter_priv", "Create_tmp_table_priv",
		"Lock_tables_priv", "Create_view_priv", "Show_view_priv", "Create_routine_priv",
		"Alter_routine_priv", "Execute_priv", "Event_priv", "Trigger_priv"
	};

	GrantTableDefaults() throws Exception {
		applyDefaults();
	}

	@Override
	public ResultRow build() throws Exception {
		ResultRow row = super.build();
		applyDefaults();
		return row;
	}

	private void applyDefaults() throws Exception {
		set("Host", "%");
		for (String column : PRIVILEGE_COLUMNS) {
			set(column, "N");
		}
	}
}
