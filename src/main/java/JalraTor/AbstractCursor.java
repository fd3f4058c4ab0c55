/*
 * Abstract row cursor: next moves to the following row, columns are described by name and type and
 * found by name, and the current row's cells are read as null checks, strings or byte ranges
 * copied into a caller's buffer.
 */
package JalraTor;

public abstract class AbstractCursor extends java.lang.Object
{
    public abstract boolean next();

    public abstract String[] getColumnNames();

    public abstract String[] getColumnTypes();

    public abstract int findColumn(String ColumnName);

    public abstract int getRowCount() throws ConnectorException;

    public abstract boolean isNullAt(int ColumnIndex) throws ConnectorException;

    public abstract String getValueAt(int ColumnIndex) throws ConnectorException;

    public abstract int readBytes(int ColumnIndex, byte[] buffer, int startIndex, int length) throws ConnectorException;

    public abstract void close() throws ConnectorException;
}
