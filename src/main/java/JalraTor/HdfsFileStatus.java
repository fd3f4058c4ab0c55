package JalraTor;

/**
 * Mutable WebHDFS file status; text fields live in reusable buffers, so reset clears them in
 * place instead of replacing them.
 */
public class HdfsFileStatus implements Cloneable {

    private long bytesRead;

    private long bytesWritten;

    private long rowCount;

    private TextBuffer databaseName = new TextBuffer();

    private long timeout;

    private TextBuffer schemaName = new TextBuffer();

    private TextBuffer tableName = new TextBuffer();

    private TextBuffer columnName = new TextBuffer();

    private TextBuffer typeName = new TextBuffer();

    private int fetchSize;

    private long maxRows;

    private TextBuffer remarks = new TextBuffer();

    private int flags;

    /**
     * Starts from the same zeroed, empty-text state that reset produces.
     */
    public HdfsFileStatus() {
        reset();
    }

    /**
     * Zeros every counter and limit and empties all six text buffers; the buffer objects
     * themselves are kept.
     */
    public void reset() {
        bytesRead = 0;
        bytesWritten = 0;
        rowCount = 0;
        timeout = 0L;
        fetchSize = 0;
        maxRows = 0L;
        flags = 0;
        databaseName.clear();
        schemaName.clear();
        tableName.clear();
        columnName.clear();
        typeName.clear();
        remarks.clear();
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public void setBytesRead(long bytesRead) {
        this.bytesRead = bytesRead;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public void setBytesWritten(long bytesWritten) {
        this.bytesWritten = bytesWritten;
    }

    public long getRowCount() {
        return rowCount;
    }

    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    public String getDatabaseName() {
        return databaseName.getValue();
    }

    public void setDatabaseName(String value) {
        databaseName.setValue(value);
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String getSchemaName() {
        return schemaName.getValue();
    }

    public void setSchemaName(String value) {
        schemaName.setValue(value);
    }

    public String getTableName() {
        return tableName.getValue();
    }

    public void setTableName(String value) {
        tableName.setValue(value);
    }

    public String getColumnName() {
        return columnName.getValue();
    }

    public void setColumnName(String value) {
        columnName.setValue(value);
    }

    public String getTypeName() {
        return typeName.getValue();
    }

    public void setTypeName(String value) {
        typeName.setValue(value);
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public long getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(long maxRows) {
        this.maxRows = maxRows;
    }

    public String getRemarks() {
        return remarks.getValue();
    }

    public void setRemarks(String value) {
        remarks.setValue(value);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    // Only applied when a schema name is set; the schema is appended to the given value.
    void setColumnNameWithSchema(String value) {
        if (schemaName.length() == 0) {
            return;
        }
        columnName.setValue(value);
        columnName.append(schemaName.getValue());
    }

    /**
     * Field-wise copy only, so the clone shares the same text buffer objects as this instance; use
     * copyFrom when the text must be independent.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Copies values through the setters, so this instance keeps its own buffers and later edits to
     * the source do not show through.
     */
    public void copyFrom(HdfsFileStatus source) {
        this.setBytesRead(source.getBytesRead());
        this.setBytesWritten(source.getBytesWritten());
        this.setRowCount(source.getRowCount());
        this.setDatabaseName(source.getDatabaseName());
        this.setTimeout(source.getTimeout());
        this.setSchemaName(source.getSchemaName());
        this.setTableName(source.getTableName());
        this.setColumnName(source.getColumnName());
        this.setTypeName(source.getTypeName());
        this.setFetchSize(source.getFetchSize());
        this.setMaxRows(source.getMaxRows());
        this.setRemarks(source.getRemarks());
        this.setFlags(source.getFlags());
    }
}
