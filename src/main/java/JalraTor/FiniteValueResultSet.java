/*
 * Wraps another result set and forwards every call to it unchanged, except that values read
 * through either getValue overload go through a filter that turns infinite or NaN Double and Float
 * values into null. Cursor movement, metadata, counts and page watchers all come from the wrapped
 * set, and closing this wrapper closes it too.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;

class FiniteValueResultSet implements IResultSet {
    private IResultSet delegate;

    public FiniteValueResultSet(IResultSet resultSet) {
        delegate = resultSet;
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
    public boolean absolute(int rows) throws Exception {
        return delegate.absolute(rows);
    }

    @Override
    public void close() throws Exception {
        delegate.close();
    }

    @Override
    public ColumnInfo[] getMetadata() throws Exception {
        return delegate.getMetadata();
    }

    @Override
    public Object getValue(int column) throws Exception {
        // Example: a Double holding 1.0/0.0 comes back as null, while 2.5 is returned as is.
        return this.filterNonFinite(delegate.getValue(column));
    }

    @Override
    public Object getValue(int column, int sqlType) throws Exception {
        return this.filterNonFinite(delegate.getValue(column, sqlType));
    }

    @Override
    public int getColumnCount() {
        return delegate.getColumnCount();
    }

    @Override
    public int getRowsAffected() throws Exception {
        return delegate.getRowsAffected();
    }

    @Override
    public void addNextPageWatcher(INextPageWatcher nextPageWatcher) {
        delegate.addNextPageWatcher(nextPageWatcher);
    }

    /**
     * Only boxed Double and Float values are checked; values of other types, and null, are
     * returned untouched.
     */
    private Object filterNonFinite(Object value) {
        if (value instanceof Double) {
            Double doubleValue = (Double)value;
            if (Double.isInfinite(doubleValue) || Double.isNaN(doubleValue)) {
                return null;
            }
        }
        else if (value instanceof Float) {
            Float floatValue = (Float)value;
            if (Float.isInfinite(floatValue) || Float.isNaN(floatValue)) {
                return null;
            }
        }

        return value;
    }
}
