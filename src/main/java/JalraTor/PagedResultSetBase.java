/*
 * A base for result sets that wrap another one, adding column metadata, per-column readers and a
 * selected-column set. Paging, row and size calls are forwarded to a when it implements the
 * matching interface; otherwise they return 0 or false, or do nothing. The constructor reads
 * HideCustomerDataInExceptions and parses the ignoretypeerrors connection property into
 * selectedColumns. close drops the columns, the readers and the selection before closing the base.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ILogger;
import cdata.sql.IPageResult;
import cdata.sql.IResultSet;
import cdata.sql.ResultSetBase;

abstract class PagedResultSetBase extends ResultSetBase implements Sized, IPageResult { 

	protected boolean closed;
	protected ExtendedDataConnection connection;
	protected ILogger logger;
	protected ColumnInfo[] columns;
	protected AbstractColumnBinder[] columnReaders;
	protected int[] selectedColumns;
	/**
	 * Read from HideCustomerDataInExceptions, defaulting to false; this class only stores it.
	 */
	protected boolean hideCustomerData;
	
	protected PagedResultSetBase(ExtendedDataConnection connection, IResultSet inner) {
		super(inner);
		this.closed = false;
		this.connection = connection;
		this.logger = connection.getLogger();
		this.hideCustomerData = this.connection.getBooleanProperty("HideCustomerDataInExceptions", false);

		try {
			// Any exception from reading or parsing the property is swallowed, so construction
			// still succeeds.
			setSelectedColumns(connection.getConnectionProperty("ignoretypeerrors"));
		} catch (Exception e) {
		}
	}
	
	@Override
	public void close() throws Exception {
		// After close, getMetadata returns null and getColumnCount falls back to the base class.
		this.closed = true;
		this.columns = null;
		this.columnReaders = null;
		this.selectedColumns = null;
		super.close();
	}
	
	@Override
	public ColumnInfo[] getMetadata() throws Exception {
		return columns;
	}

	@Override
	public int getColumnCount() {
		// columns stays null until a subclass sets it, and again after close.
		if (columns != null) {
			return columns.length;
		}
		return super.getColumnCount();
	}
	
	@Override
	public int size3() {
		// Forwarded only when a implements Sized; otherwise the size is 0.
		if (a instanceof Sized) {
			return ((Sized) a).size3();
		} else {
			return 0;
		}
	}

	@Override
	public int getRow() throws Exception {
		// Delegates when the wrapped result is itself a PagedResultSetBase; any other type returns 0.
		if (a instanceof PagedResultSetBase) {
			return ((PagedResultSetBase)a).getRow();
		} else {
			return 0;
		}
	}

	@Override
	public boolean setIndexWithinPage(int index) throws Exception {
		if (a instanceof IPageResult) {
			return ((IPageResult)a).setIndexWithinPage(index);
		} else {
			return false;
		}
	}

	@Override
	public int getRowsInPage() throws Exception {
		if (a instanceof IPageResult) {
			return ((IPageResult)a).getRowsInPage();
		} else {
			return 0;
		}
	}

	@Override
	public void setCacheSize(int count) throws Exception {
		// When a does not implement IPageResult, the cache size is silently ignored.
		if (a instanceof IPageResult) {
			((IPageResult)a).setCacheSize(count);
		}
	}

	@Override
	public int getCacheSize() throws Exception {
		if (a instanceof IPageResult) {
			return ((IPageResult)a).getCacheSize();
		} else {
			return 0;
		}
	}

	@Override
	public boolean moveToFirstPage() throws Exception {
		if (a instanceof IPageResult) {
			return ((IPageResult)a).moveToFirstPage();
		} else {
			return false;
		}
	}

	@Override
	public boolean nextPage() throws Exception {
		if (a instanceof IPageResult) {
			return ((IPageResult)a).nextPage();
		} else {
			return false;
		}
	}

	@Override
	public boolean IsPagingSupport() {
		if (a instanceof IPageResult) {
			return ((IPageResult)a).IsPagingSupport();
		} else {
			return false;
		}
	}
	
	
	/**
	 * Parses comma-separated column numbers. Example: "1, 3" gives [1, 3], and blank or null gives
	 * null, which means no column is selected. Integer.parseInt throws NumberFormatException on an
	 * entry that is not a number.
	 */
	public void setSelectedColumns(String selectedColumns) {
		this.selectedColumns = null;
		if (!StringUtils3.isBlank(selectedColumns)) {
			String[] cols = StringUtils3.split(selectedColumns, ',');
			this.selectedColumns = new int[cols.length];
			for (int i = 0; i < cols.length; i++) {
				String col = cols[i];
				// "*" selects every column
				if (col.trim().equals("*")) {
					// "*" replaces anything parsed so far with an empty array, which
					// isSelectedColumn treats as all columns; "2,*" therefore selects everything.
					this.selectedColumns = new int[0];
					break;
				}
				this.selectedColumns[i] = Integer.parseInt(col.trim());
			}
		}
	}
	
	/**
	 * null gives false for every index, an empty array gives true for every index, and otherwise
	 * the index must be in the list.
	 */
	protected boolean isSelectedColumn(int index) {
		if (this.selectedColumns == null) {
			return false;
		} else if (this.selectedColumns.length == 0) {
			return true;
		}
		for (int col : this.selectedColumns) {
			if (col == index) {
				return true;
			}
		}
		return false;
	}

	/**
	 * columns must be set before this is called; date, time and timestamp columns get the same
	 * binder as the others.
	 */
	protected void initColumnReaders() throws Exception {
		// Initialize column readers.
		int columnCount = columns.length;
		// Sized from columns, so columnReaders[i] serves columns[i]; this throws
		// NullPointerException if columns is unset.
		columnReaders = new AbstractColumnBinder[columnCount];
		for (int i = 0; i < columnCount; i++) {
			ColumnInfo info = columns[i];
			switch (info.getDataType()) {
				case java.sql.Types.DATE:
				case java.sql.Types.TIME:
				case java.sql.Types.TIMESTAMP: {
					columnReaders[i] = ColumnConverter.create(connection, info);
					continue;
				}
				default: {
					columnReaders[i] = ColumnConverter.create(connection, info);
				}
			}
		}
	}

}
