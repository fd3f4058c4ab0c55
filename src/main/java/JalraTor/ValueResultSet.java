/*
 * In-memory result set over a vector of row vectors. A zero-based cursor moves with next, previous
 * and absolute, and getValue reads the cell at the cursor, converting it through the column
 * readers when another type is requested. The second constructor builds a result with no rows that
 * only reports a rows-affected count. close drops the rows, after which reads return null and next
 * returns false.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.UnsignedDataTypes;

import java.sql.Types;
import java.util.Vector;

public class ValueResultSet extends PagedResultSetBase {

    /**
     * Each inner vector is one row indexed by column; this is null in the rows-affected form and
     * after close.
     */
    private Vector<? extends Vector> rows;

    /**
     * -1 means before the first row, and the first next moves it to 0.
     */
    private int rowIndex = -1;

    private int rowsAffected = -1;

    public ValueResultSet(ExtendedDataConnection connectionProp, ColumnInfo[] columns, Vector<? extends Vector> rows) {
        super(connectionProp, null);
        this.columns = columns;
        this.rows = rows;
    }

    public ValueResultSet(ExtendedDataConnection connectionProp, int rowsAffected) {
        super(connectionProp, null);
        this.columns = new ColumnInfo[0];
        this.rowsAffected = rowsAffected;
    }

    public void initialize() throws Exception {
        initColumnReaders();
    }

    @Override
    public boolean previous() throws Exception {
        if (rowIndex == 0) {
            return false;
        }
        rowIndex--;
        return true;
    }

    @Override
    public boolean next() throws Exception {
        if (rows == null) {
            return false;
        }
        // At the last index the cursor stays put and false is returned. An empty vector also
        // returns false, because -1 equals size-1. With 3 rows, next succeeds from indexes -1, 0
        // and 1.
        if (rowIndex == rows.size() - 1) {
            return false;
        }
        rowIndex++;
        return true;
    }

    @Override
    public boolean absolute(int row) throws Exception {
        // Moves the cursor to the given zero-based row, or before the first row for -1, and
        // reports whether that position exists.
        if (rows == null || row < CursorPosition.BEFORE_FIRST || row >= rows.size()) {
            return false;
        }
        rowIndex = row;
        return true;
    }

    @Override
    public void close() throws Exception {
        if (!closed) {
            // The closed check makes a second close do nothing.
            rowIndex = -1;
            rows = null;
            super.close();
        }
    }

    @Override
    public ColumnInfo[] getMetadata() throws Exception {
        return columns;
    }

    @Override
    public Object getValue(int columnIndex) throws Exception {
        // -99 marks "no conversion", and a scale of -1 tells convertValue to take the scale from
        // the column metadata for numeric targets.
        return convertValue(columnIndex, -99, -1);
    }

    @Override
    public Object getValue(int columnIndex, int newDatatype) throws Exception {
        return convertValue(columnIndex, newDatatype, -1);
    }

    @Override
    public int size3() {
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getColumnCount() {
        if (rows == null) {
            return 0;
        }
        // Counts the metadata columns, so no positioned cursor is needed.
        return columns == null ? 0 : columns.length;
    }

    @Override
    public int getRowsAffected() throws Exception {
        return rowsAffected;
    }

    @Override
    public void addNextPageWatcher(INextPageWatcher listener) {
    }

    @Override
    public int getRow() throws Exception {
        return rowIndex;
    }

    public void setRowsAffected(int rowsAffected) {
        this.rowsAffected = rowsAffected;
    }

    /**
     * Returns the raw cell unless the requested type is neither -99 nor the column's own type. In
     * that case, DECIMAL, NUMERIC, DOUBLE and FLOAT targets fill a -1 scale from the column, an
     * unsigned column may switch the target to its unsigned counterpart, and the column's reader
     * parses the cell's string form.
     */
    private Object convertValue(int columnIndex, int newDatatype, int scale) throws Exception {
        if (this.rows == null) {
            return null;
        }
        // A cursor must be positioned on a row first, since get(-1) on a Vector throws.
        Object value = rows.get(rowIndex).get(columnIndex);
        if (value == null) {
            return value;
        }
        ColumnInfo info = this.columns[columnIndex];
        boolean needsConv = newDatatype != -99;
        if (needsConv) {
            if (newDatatype == this.columns[columnIndex].getDataType()) {
                needsConv = false;
            }
        }
        if (needsConv) {
            switch (newDatatype) {
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.DOUBLE:
                case Types.FLOAT:
                    if (scale == -1) {
                        scale = info.getScale();
                    }
                    break;
            }
            try {
                {
                    // IsUnsigned defaults to false when absent; when it is true and the target
                    // converts to the unsigned counterpart, that counterpart becomes the target.
                    boolean hasUnsigned = StringUtils3.toBoolean(info.getExtraInfo("IsUnsigned"), false);
                    if (hasUnsigned) {
                        int unsignedType = UnsignedDataTypes.convertToUnsignedDataType(info.getDataType());
                        if ((newDatatype == info.getDataType()) || TypeConversion.isConvertible(newDatatype, unsignedType)) {
                            newDatatype = unsignedType;
                        }
                    }
                }
                return this.columnReaders[columnIndex].evaluate(String.valueOf(value), newDatatype, scale);
            } catch (Exception e) {
                String val = String.valueOf(value);
                StringBuilder sb = new StringBuilder();
                // With hideCustomerData set, the message leaves out both the cell value and the
                // cause's text.
                if (this.hideCustomerData) {
                    sb.append("Error obtaining value for column '" + info.getColumnName() + "'. ");
                } else {
                    sb.append("Error obtaining value '" + val + "' for column '" + info.getColumnName() + "'. ");
                }
                sb.append("Failed to convert  to datatype: '" + TypeNames.getTypeName(newDatatype) + "'."
                        + " The original datatype of the column is: '" + TypeNames.getTypeName(info.getDataType()) + "'.");
                if (!this.hideCustomerData) {
                    sb.append(" Original Exception: " + StringUtils3.getExceptionMessage(e));
                }
                // For types that isSelectedColumn accepts, the failure is only logged and null is
                // returned. Otherwise it is thrown, with the cause attached only when customer
                // data may be shown.
                if (isSelectedColumn(newDatatype)) {
                    if (logger != null) {
                        logger.log(0, LogCategory.GENERAL, sb.toString());
                    }
                    return null;
                } else if (this.hideCustomerData) {
                    throw new ConnectorException("ValueResultSet", sb.toString());
                } else {
                    throw new ConnectorException("ValueResultSet", sb.toString(), e);
                }
            }
        }
        return value;
    }
}
