/*
 * Wraps a table's column descriptors together with either a buffered list of ResultRow objects or
 * a live IResultSet. The live form counts as streaming only while no row list is set; next then
 * advances the result set, and getValueAsString with row -1 reads the current row's cell, turning
 * temporal types into text. Buffered cells are looked up by column name and converted with
 * DataTypeMapper. close releases the result set and drops every reference.
 */
package JalraTor;

import cdata.sql.IResultSet;

import java.util.Date;
import java.util.Vector;

class ResultSetWrapper4 extends AbstractBulkBase
{
    /**
     * Set only by the constructor that takes a forward-only flag; every other constructor leaves
     * it false.
     */
    private boolean forwardOnly;
    private ColumnDescriptor5[] columns;
    /**
     * Buffered ResultRow objects; null in the two constructors that take a live result set.
     */
    private Vector rows;
    private boolean readOnly;
    private String tableName;
    private IResultSet resultSet;

    public ResultSetWrapper4(String tableName, ColumnDescriptor5[] columns)
    {
        super();
        forwardOnly = false;
        resultSet = null;
        this.tableName = tableName;
        this.columns = columns;
        rows = new Vector();
        readOnly = false;
    }

    public ResultSetWrapper4(String tableName, ColumnDescriptor5[] columns, ResultRow resultRow)
    {
        super();
        forwardOnly = false;
        resultSet = null;
        this.tableName = tableName;
        this.columns = columns;
        rows = new Vector();
        rows.add(resultRow);
        readOnly = false;
    }

    /**
     * The given Vector itself is kept, not copied, so the caller's later changes show up here.
     */
    public ResultSetWrapper4(String tableName, ColumnDescriptor5[] columns, Vector Rows)
    {
        super();
        forwardOnly = false;
        resultSet = null;
        this.tableName = tableName;
        this.columns = columns;
        rows = Rows;
        readOnly = false;
    }

    public ResultSetWrapper4(boolean ForwardOnly, ColumnDescriptor5[] Columns, IResultSet ResultSet)
    {
        super();
        forwardOnly = false;
        resultSet = null;
        tableName = null;
        forwardOnly = ForwardOnly;
        columns = Columns;
        rows = null;
        resultSet = ResultSet;
        readOnly = false;
    }

    public ResultSetWrapper4(String tableName, ColumnDescriptor5[] columns, IResultSet ResultSet)
    {
        super();
        forwardOnly = false;
        resultSet = null;
        this.tableName = tableName;
        this.columns = columns;
        rows = null;
        resultSet = ResultSet;
        readOnly = false;
    }

    public IResultSet getResultSet()
    {
        return resultSet;
    }

    /**
     * Errors from closing the result set are swallowed; afterwards isStreaming is false and
     * getRowCount returns 0.
     */
    public void close()
    {
        if (resultSet != null)
        {
            try
            {
                resultSet.close();
            }
            catch (Exception ignored)
            {
            }
        }

        // Clean up resources.
        columns = null;
        rows = null;
        resultSet = null;
    }

    public boolean isStreaming()
    {
        return rows == null && resultSet != null;
    }

    /**
     * Only a streaming set advances; a buffered one returns false at once, its rows being reached
     * by index through getValueAsString.
     */
    public boolean next() throws Exception
    {
        if (isStreaming())
        {
            return resultSet.next();
        }
        return false;
    }

    public String getTableName()
    {
        return tableName;
    }

    /**
     * A set over a live result set with no table name of its own names each column's table from
     * that result set's metadata.
     */
    public boolean usesColumnSchemas()
    {
        return resultSet != null && tableName == null;
    }

    public boolean isForwardOnly()
    {
        return forwardOnly;
    }

    public boolean getReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean value)
    {
        readOnly = value;
    }

    public int getColumnCount()
    {
        return columns.length;
    }

    /**
     * Returns 0 for a live result set, since no rows are buffered.
     */
    public int getRowCount()
    {
        if (rows == null)
        {
            return 0;
        }
        return rows.size();
    }

    /**
     * Reads straight from the live result set's current row.
     */
    public Object getValue(int Index) throws Exception
    {
        return resultSet.getValue(Index);
    }

    public Vector getRows()
    {
        return rows;
    }

    public ColumnDescriptor5 getColumn(int Index)
    {
        return columns[Index];
    }

    /**
     * A row index of -1 selects the current row of the live result set; any other index selects a
     * buffered row.
     */
    public String getValueAsString(int rowIndex, int columnIndex) throws PacketException
    {
        if (rowIndex == -1)
        {
            return getStreamValue(columnIndex);
        }

        return getRowValue(rowIndex, columnIndex, true);
    }

    private String getStreamValue(int ColumnIndex) throws PacketException
    {
        if (!isStreaming())
        {
            throw new PacketException(3, ErrorFactory4.format("The stream mode is expected."));
        }

        int columnCount = getColumnCount();
        if (ColumnIndex < -1 || ColumnIndex >= columnCount)
        {
            throw new PacketException(3, ErrorFactory4.format("The index '{0}' is out of range.", Integer.valueOf(ColumnIndex)));
        }

        try
        {
            ColumnDescriptor5 column = columns[ColumnIndex];
            int dataTypeInfo = column.getDataType();

            // Types 7, 10, 11 and 12 are fetched as objects and formatted by formatTemporal; every
            // other type is fetched as a string and passed to DataTypeMapper.
            switch (dataTypeInfo)
            {
                case 7: 
                case 10: 
                case 11: 
                case 12: 
                {
                    Object value = fetchValue(resultSet, ColumnIndex);
                    return formatTemporal(dataTypeInfo, value);
                }
            }

            var temp = fetchString(resultSet, ColumnIndex);
            return  DataTypeMapper.convert(column.getDataType(), (temp));
        }
        catch (Exception e)
        {
            // Any failure while reading or converting is reported as PacketException code 3 with
            // the cause's message.
            throw new PacketException(3, StringUtils3.getErrorMessage(e));
        }
    }

    /**
     * Looks up the cell by the column's name in the buffered row; a null row or descriptor, or a
     * ConnectorException from the lookup, yields null rather than an error.
     */
    private String getRowValue(int RowIndex, int ColumnIndex, boolean stringConversion) throws PacketException
    {
        if (RowIndex < -1 || RowIndex >= this.getRowCount())
        {
            throw new PacketException(3, ErrorFactory4.format("The index '{0}' is out of range.", Integer.valueOf(RowIndex)));
        }
        if (ColumnIndex < -1 || ColumnIndex >= this.getColumnCount())
        {
            throw new PacketException(3, ErrorFactory4.format("The index '{0}' is out of range.", Integer.valueOf(ColumnIndex)));
        }

        ResultRow resultRow = (ResultRow)this.rows.get(RowIndex);
        ColumnDescriptor5 column = this.columns[ColumnIndex];
        if (resultRow == null || column == null)
        {
            return null;
        }

        try
        {
            String value = resultRow.getAttribute(column.getName());
            // The only caller passes true, so values reached through getValueAsString are always
            // converted by column type.
            if (!stringConversion)
            {
                return value;
            }
            return DataTypeMapper.convert(column.getDataType(), value);
        }
        catch (ConnectorException ignored)
        {
            return null;
        }
    }

    private static Object fetchValue(IResultSet resultSet, int ColumnIndex) throws Exception
    {
        return resultSet.getValue(ColumnIndex);
    }

    private static String fetchString(IResultSet resultSet, int ColumnIndex) throws Exception
    {
        return (String)resultSet.getValue(ColumnIndex, 12);
    }

    /**
     * Accepts a DateTimeValue or a java.util.Date, which is wrapped; null or any other object
     * gives null.
     */
    private static String formatTemporal(int DataTypeInfo, Object value)
    {
        if (value == null)
        {
            return null;
        }

        DateTimeValue dateTimeValue;
        if (value instanceof DateTimeValue)
        {
            dateTimeValue = (DateTimeValue)value;
        }
        else if (value instanceof Date)
        {
            dateTimeValue = new DateTimeValue((Date)value);
        }
        else
        {
            return null;
        }

        // Type 10 keeps only the date and type 11 only the time, while 7 and 12 fall to the
        // default and keep the full date and time.
        switch (DataTypeInfo)
        {
            case 10:
            {
                return DataTypeConverter.defaultInstance.convertToString(dateTimeValue, "yyyy-MM-dd");
            }
            case 11:
            {
                return DataTypeConverter.defaultInstance.convertToString(dateTimeValue, "HH:mm:ss");
            }
            default:
            {
                return DataTypeConverter.defaultInstance.convertToString(dateTimeValue, "yyyy-MM-dd HH:mm:ss");
            }
        }
    }

    private static String orDefault(Object value, String defaultValue)
    {
        if (value == null)
        {
            return defaultValue;
        }
        return value.toString();
    }
}
