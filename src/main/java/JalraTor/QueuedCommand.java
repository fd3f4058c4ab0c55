/*
 * Holds one command's target description for an AmqpConnection. opType tags which kind of target
 * it holds. Each setter sets opType and only the fields of its own kind, so fields left over from
 * an earlier setter stay in place. isNone reports whether no setter has run yet.
 */
package JalraTor;

class QueuedCommand
{
    private AmqpConnection owner;
    private Object sourceValue;
    //
    private int opType; //0 = none; 1 = IndexedTarget; 2 = RangeTarget; 3 = IndexedLabel;
    //4 = TableName; 5 = QualifiedTarget
    private String schemaName;
    private String tableName;
    private String catalogName;
    private int[] columnIndices;
    /**
     * Start and length, used only by the range target (opType 2).
     */
    private int offset;
    private int length;
    private int index;
    private String label;

    QueuedCommand(AmqpConnection owner)
    {
        this.owner = owner;
        // Captures the connection's syncObject when the command is created.
        this.sourceValue = owner.syncObject;
    }

    void setIndexedTarget(String schemaName, String tableName, String catalogName, int[] indices)
    {
        this.opType = 1;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.catalogName = catalogName;
        this.columnIndices = indices;
    }

    void setRangeTarget(String schemaName, String tableName, String catalogName,
            int offset, int length)
    {
        this.opType = 2;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.catalogName = catalogName;
        this.offset = offset;
        this.length = length;
    }

    void setIndexedLabel(int index, String label)
    {
        this.opType = 3;
        this.index = index;
        this.label = label;
    }

    void setTableName(String name)
    {
        this.opType = 4;
        // Only the table name changes here; schema and catalog keep any earlier values.
        tableName = name;
    }

    void setQualifiedTarget(String schemaName, String tableName, String catalogName)
    {
        this.opType = 5;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.catalogName = catalogName;
    }

    boolean isNone()
    {
        // opType keeps its default of 0 until one of the setters runs.
        return (opType == 0);
    }
}
