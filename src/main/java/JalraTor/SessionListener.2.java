package JalraTor;

import java.util.Vector;

/**
 * Gives a listener the table listing, name resolution, table types and product name of a session.
 */
public interface SessionListener {
	public abstract Vector listTables(String includePattern) throws DataAccessException;
	public abstract String resolveName(String tableName, String typeFilter) throws DataAccessException;
	public abstract String[] getTableTypes();
	public abstract String getProductName();
}
