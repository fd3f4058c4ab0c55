package JalraTor;

import cdata.sql.SqlTable;

/**
 * An expression whose table alias comes from the table it is given.
 */
public interface AliasTableHolder {
	void setAliasTable(SqlTable table);
}
