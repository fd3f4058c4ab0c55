/*
 * Wraps another result set and adds one trailing column, _cdatasync_deleted, that reads false on
 * every row. Cursor movement, close, affected-row counts and page watchers pass straight to the
 * wrapped set, while metadata, values and column count account for the extra column.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;

class DeletedRowResultSet implements IResultSet {

  private IResultSet delegate;
  /**
   * Widened column list, built on the first getMetadata call and reused afterwards; close sets it
   * back to null.
   */
  private ColumnInfo[] cachedMetadata;

  public DeletedRowResultSet(IResultSet delegate) {
    this.delegate = delegate;
  }

  @Override
  public boolean previous() throws Exception {
    return delegate.previous();
  }

  @Override
  public boolean next() throws Exception {
    return delegate.next();
  }

  @Override
  public boolean absolute(int i) throws Exception {
    return delegate.absolute(i);
  }

  @Override
  public void close() throws Exception {
    delegate.close();
    cachedMetadata = null;
  }

  @Override
  public ColumnInfo[] getMetadata() throws Exception {
    if (cachedMetadata == null) {
      ColumnInfo[] metadata = delegate.getMetadata();
      final int len = metadata.length;
      // One slot larger so the new column lands at index len, right after the wrapped columns; for
      // example, 3 wrapped columns occupy indexes 0 to 2 and the new one takes 3.
      ColumnInfo[] metadataExc = new ColumnInfo[len + 1];

      for (int j = 0; j < len; ++j) {
        metadataExc[j] = metadata[j];
      }

      metadataExc[len] = new MetaInfo(len, "", "", "", "", "_cdatasync_deleted", "_cdatasync_deleted",
          16, 0, 0, 0, 0, false, false, false, true, false, false, false,
          null, null, null);
      cachedMetadata = metadataExc;

    }
    return cachedMetadata;
  }

  @Override
  public Object getValue(int i) throws Exception {
    // The wrapped set's column count equals the index of the appended column, so that index
    // returns false without reaching the delegate.
    if (i == delegate.getColumnCount()) {
      return false;
    } else {
      return delegate.getValue(i);
    }
  }

  @Override
  public Object getValue(int i, int sqlType) throws Exception {
    if (i == delegate.getColumnCount()) {
      return false;
    } else {
      return delegate.getValue(i, sqlType);
    }
  }

  @Override
  public int getColumnCount() {
    return delegate.getColumnCount() + 1;
  }

  @Override
  public int getRowsAffected() throws Exception {
    return delegate.getRowsAffected();
  }

  @Override
  public void addNextPageWatcher(INextPageWatcher watcher) {
    delegate.addNextPageWatcher(watcher);
  }
}
