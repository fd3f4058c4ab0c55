package JalraTor;

import cdata.sql.SqlQueryStatement;

import java.util.Map;
import java.util.TreeMap;

/**
 * Views that a source defines for a connection: their names and SQL, loaded by the subclass and
 * looked up by name without regard to case. A source stays disabled until it has something to
 * load from.
 */
abstract class ViewSourceBase {

	protected final ConnectionContext connection;
	protected boolean enabled;
	protected String[] viewNames;
	protected String[] viewSql;
	protected final Map<String, Integer> viewIndex = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);

	protected ViewSourceBase(ConnectionContext connection) {
		this.connection = connection;
	}

	protected abstract void loadViews() throws Exception;

	protected abstract boolean filterRow(int row, String table, SqlQueryStatement query) throws Exception;

	/**
	 * Maps each loaded view name to its position in viewNames and viewSql.
	 */
	protected void indexViews() {
		viewIndex.clear();
		for (int i = 0; i < viewNames.length; i++) {
			viewIndex.put(viewNames[i], i);
		}
	}
}
