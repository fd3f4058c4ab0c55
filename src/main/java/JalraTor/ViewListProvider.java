/*
 * View source that finds view names and their SQL by reflection. On first load it calls
 * listViews() and getView(String) on the wrapped object and caches the results in viewNames and
 * viewSql. It is enabled only when that object is non-null, and filterRow returns false for every
 * row.
 */
package JalraTor;

import cdata.sql.SqlQueryStatement;

import java.util.List;

class ViewListProvider extends ViewSourceBase {
	private static final int VIEW_LIST_METHOD = 0;
	private static final int VIEW_GET_METHOD = 1;
	
	
	private MethodInvoker reflector;
	private Object o;
	
	public ViewListProvider(
			ConnectionContext conn,
			Object c
			) {
		super(conn);
		o = c;
		if (null != o) {
			super.enabled = true;
		}
	}
	@Override
	protected void loadViews() throws Exception {
		// viewNames also serves as the loaded flag, so the reflective calls run at most once per
		// instance.
		if (null != viewNames) {
			// already loaded
			return;
		}
		reflector = new MethodInvoker(o, 2);
		reflector.registerMethod(VIEW_LIST_METHOD, "listViews", new Class[] {});
		reflector.registerMethod(VIEW_GET_METHOD, "getView", new Class[] {String.class});

		Object listed = reflector.invokeMethod(VIEW_LIST_METHOD);

		// A result that is not a List, including null, leaves both arrays empty and skips
		// indexViews.
		if (listed instanceof List) {
			viewNames = ((List<String>)listed).toArray(new String[0]);
			viewSql = new String[viewNames.length];
			for (int x= 0; x < viewNames.length; x++) {
				Object sql = reflector.invokeMethod(VIEW_GET_METHOD, new Object[] {viewNames[x]});
				// A null view definition is stored as an empty string, which keeps viewSql
				// index-aligned with viewNames.
				if (null == sql) {
					viewSql[x] = "";
				} else {
					viewSql[x] = (String) sql;
				}
				
			}
			
			indexViews();
		} else {
			viewNames = new String[0];
			viewSql = new String[0];
		}
	}

	@Override
	protected boolean filterRow(int row, String table, SqlQueryStatement query)
			throws Exception {
		return false;
	}

}
