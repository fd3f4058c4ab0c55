/*
 * Holds catalog descriptions in the AbstractColumnList base, keyed and ordered by catalog name.
 * The typed getters cast what the base returns. The overridden hooks route name lookup, field
 * access and comparison to the catalog-specific helpers.
 */
package JalraTor;

import cdata.sql.CatalogInfo;

public class CatalogInfoList extends AbstractColumnList {

	public CatalogInfoList(CatalogInfo[] arr) {
		super(arr);
	}

	public CatalogInfoList() {
		super(new CatalogInfo[0]);
	}

	public CatalogInfo getCatalogAt(int i) throws ConnectorException {
		return (CatalogInfo) getAt(i);
	}

	public CatalogInfo getCatalogNamed(String name) throws ConnectorException {
		return (CatalogInfo) getByName(name);
	}

	public String getCatalogNameAt(int i) throws ConnectorException {
		return ((CatalogInfo) getAt(i)).getCatalogName();
	}

	public String getCatalogNameNamed(String name) throws ConnectorException {
		return ((CatalogInfo) getByName(name)).getCatalogName();
	}

	public CatalogInfo[] getCatalogs() throws Exception {
		return this.columns.toArray(new CatalogInfo[this.columns.size()]);
	}

	/**
	 * Linear, case-insensitive search. Items whose lookup throws are skipped, and -1 means no
	 * catalog has the name.
	 */
	public int indexOfCatalog(String name) {
		int howMany = size();
		for (int i = 0; i < howMany; i++) {
			try {
				CatalogInfo ci = getCatalogAt(i);
				if (!StringUtils3.equalsIgnoreCase(name, ci.getCatalogName())) {
					continue;
				}
				return i;
			} catch (Exception ignore) {
			}
		}
		return -1;
	}

	/**
	 * Null sorts before any catalog and two nulls are equal; otherwise compareStrings on the
	 * catalog names decides.
	 */
	public int compareCatalogs(CatalogInfo c1, CatalogInfo c2) {
		if (c1 != null) {
			if (c2 != null) {
				return compareStrings(c1.getCatalogName(), c2.getCatalogName());
			}
			return 1;
		}
		if (c2 != null) {
			return -1;
		}
		return 0;
	}

	protected String keyOf(CatalogInfo item) {
		return item.getCatalogName();
	}

	/**
	 * Only the CatalogName field, in any letter case, has a value; any other field name yields an
	 * empty string.
	 */
	protected String fieldValue(CatalogInfo item, String fieldName) {
		if (StringUtils3.equalsIgnoreCase("CatalogName", fieldName)) {
			return item.getCatalogName();
		}
		return "";
	}

	@Override
	protected String getNamedPart(Object item, String fieldName) {
		return fieldValue((CatalogInfo) item, fieldName);
	}

	@Override
	protected String getColumnName(Object item) {
		return keyOf((CatalogInfo) item);
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		return compareCatalogs((CatalogInfo) arg0, (CatalogInfo) arg1);
	}
}
