/*
 * Wraps another result set, forwarding navigation, close, affected-row count and page watchers to
 * it, while presenting its own column layout: the wrapped columns plus synthetic sync columns
 * chosen by two flags. getMetadata builds that layout once, together with columnMap, which
 * getValue uses to turn an exposed column position into a wrapped column index. getMetadata
 * therefore has to be called before getValue or getColumnCount give meaningful results.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;

import java.sql.Types;

/**
 * Wraps a result set and exposes the sync columns (_cdatasync_end, _cdatasync_version,
 * _cdatasync_operation) on top of the wrapped columns.
 */
class SyncColumnResultSet implements IResultSet
{
    /**
     * Position of the wrapped _cdatasync_operation column, or -1 until getMetadata finds it.
     */
    private int operationIndex;
    private int versionIndex;
    private int endIndex;
    /**
     * Maps each exposed column position to a wrapped column index; -1 marks the end column, which
     * has no wrapped source.
     */
    private int[] columnMap;
    private IResultSet resultSet;
    private boolean withEnd;
    private boolean withSyncColumns;
    /**
     * Cached layout built by the first getMetadata call; null until then.
     */
    private MetaInfo[] metaInfos;
    
    /**
     * All three indices start at -1, and nothing is read from the wrapped set until getMetadata
     * runs.
     */
    public SyncColumnResultSet(final IResultSet resultSet, final boolean withEnd, final boolean withSyncColumns) {
        this.resultSet = resultSet;
        this.endIndex = -1;
        this.operationIndex = -1;
        this.versionIndex = -1;
        this.withEnd = withEnd;
        this.withSyncColumns = withSyncColumns;
    }
    
    @Override
    public boolean previous() throws Exception {
        return this.resultSet.previous();
    }
    
    @Override
    public boolean next() throws Exception {
        return this.resultSet.next();
    }
    
    @Override
    public boolean absolute(final int n) throws Exception {
        return this.resultSet.absolute(n);
    }
    
    @Override
    public void close() throws Exception {
        this.resultSet.close();
    }
    
    @Override
    public ColumnInfo[] getMetadata() throws Exception {
        // The layout is built only on the first call and reused on later calls.
        if (this.metaInfos == null) {
            final ColumnInfo[] metadata = this.resultSet.getMetadata();
            // Catalog, schema, table and alias for the synthetic columns come from the first
            // wrapped column, so the wrapped set must have at least one column.
            final String catalogName = metadata[0].getCatalogName();
            final String schemaName = metadata[0].getSchemaName();
            final String tableName = metadata[0].getTableName();
            final String tableAlias = metadata[0].getTableAlias();
            int n;
            int n2;
            int i;
            // withSyncColumns takes precedence and adds one slot (version), withEnd adds two (end,
            // then version), and otherwise one slot (end) is added; with 3 wrapped columns and
            // only withEnd set, there are 5 slots, end at 3 and version at 4.
            if (this.withSyncColumns) {
                n = metadata.length + 1;
                n2 = metadata.length + 1;
                i = 0;
            }
            else if (this.withEnd) {
                n = metadata.length + 2;
                n2 = metadata.length + 2;
                i = 0;
            }
            else {
                n = metadata.length + 1;
                n2 = metadata.length + 1;
                i = 0;
            }
            final MetaInfo[] mi = new MetaInfo[n];
            this.columnMap = new int[n2];
            if (this.withSyncColumns) {
                // The version column is the last slot, after every wrapped column.
                this.versionIndex = n - 1;
                while (i < metadata.length) {
                    mi[i] = new MetaInfo(i, metadata[i].getCatalogName(), metadata[i].getSchemaName(), metadata[i].getTableName(), metadata[i].getTableName(), metadata[i].getColumnName(), metadata[i].getColumnName(), metadata[i].getDataType(), metadata[i].getBinaryDataType(), metadata[i].getColumnSize(), metadata[i].getPrecision(), metadata[i].getScale(), false, false, false, true, false, false, false, metadata[i].getDescription(), metadata[i].getReference(), InfoUtilities.getExtraInfo(metadata[i]));
                    this.columnMap[i] = i;
                    // The wrapped operation column keeps its own index; its copied metadata is
                    // replaced after the loop.
                    if (StringUtils3.textEquals(mi[i].getColumnName(), "_cdatasync_operation")) {
                        this.operationIndex = i;
                        this.columnMap[this.operationIndex] = this.operationIndex;
                    }
                    else if (StringUtils3.textEquals(mi[i].getColumnName(), "_cdatasync_checkcolumn") || StringUtils3.textEquals(mi[i].getColumnName(), "_cdatasync_checkcolumn")) {
                        this.columnMap[this.versionIndex] = i;
                    }
                    ++i;
                }
                // The ordinal passed here is the wrapped check column's index, not the version
                // column's exposed position.
                mi[this.versionIndex] = new MetaInfo(this.columnMap[this.versionIndex], catalogName, schemaName, tableName, tableAlias, "_cdatasync_version", "_cdatasync_version", Types.VARCHAR, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);
                // The wrapped columns must include _cdatasync_operation, because operationIndex is
                // used as an array index here; its entry becomes a fixed VARCHAR of size 100.
                mi[this.operationIndex] = new MetaInfo(this.columnMap[this.operationIndex], catalogName, schemaName, tableName, tableAlias, "_cdatasync_operation", "_cdatasync_operation", Types.VARCHAR, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);
                this.metaInfos = mi;
            }
            else if (this.withEnd) {
                // With the end column, it sits right after the wrapped columns and the version
                // column follows it.
                this.endIndex = metadata.length;
                this.versionIndex = metadata.length + 1;
                while (i < metadata.length) {
                    mi[i] = new MetaInfo(i, metadata[i].getCatalogName(), metadata[i].getSchemaName(), metadata[i].getTableName(), metadata[i].getTableName(), metadata[i].getColumnName(), metadata[i].getColumnName(), metadata[i].getDataType(), metadata[i].getBinaryDataType(), metadata[i].getColumnSize(), metadata[i].getPrecision(), metadata[i].getScale(), false, false, false, true, false, false, false, metadata[i].getDescription(), metadata[i].getReference(), InfoUtilities.getExtraInfo(metadata[i]));
                    this.columnMap[i] = i;
                    if (StringUtils3.textEquals(mi[i].getColumnName(), "_cdatasync_operation")) {
                        this.operationIndex = i;
                        this.columnMap[this.operationIndex] = this.operationIndex;
                    }
                    else if (StringUtils3.textEquals(mi[i].getColumnName(), "_cdatasync_checkcolumn") || StringUtils3.textEquals(mi[i].getColumnName(), "_cdatasync_checkcolumn")) {
                        this.columnMap[this.versionIndex] = i;
                    }
                    ++i;
                }
                // -1 records that the end column has no wrapped source; getValue handles endIndex
                // before it reads the map.
                this.columnMap[this.endIndex] = -1;
                // The end column is typed TIMESTAMP and its values are always null.
                mi[this.endIndex] = new MetaInfo(this.endIndex, catalogName, schemaName, tableName, tableAlias, "_cdatasync_end", "_cdatasync_end", Types.TIMESTAMP, 0, 2, 0, 0, false, false, false, true, false, false, false, null, null, null);
                mi[this.versionIndex] = new MetaInfo(this.columnMap[this.versionIndex], catalogName, schemaName, tableName, tableAlias, "_cdatasync_version", "_cdatasync_version", Types.VARCHAR, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);
                mi[this.operationIndex] = new MetaInfo(this.columnMap[this.operationIndex], catalogName, schemaName, tableName, tableAlias, "_cdatasync_operation", "_cdatasync_operation", Types.VARCHAR, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);
                this.metaInfos = mi;
            }
            else {
                // Without either flag, wrapped columns are copied one-to-one and only the end
                // column is appended.
                while (i < metadata.length) {
                    mi[i] = new MetaInfo(i, metadata[i].getCatalogName(), metadata[i].getSchemaName(), metadata[i].getTableName(), metadata[i].getTableName(), metadata[i].getColumnName(), metadata[i].getColumnName(), metadata[i].getDataType(), metadata[i].getBinaryDataType(), metadata[i].getColumnSize(), metadata[i].getPrecision(), metadata[i].getScale(), false, false, false, true, false, false, false, metadata[i].getDescription(), metadata[i].getReference(), InfoUtilities.getExtraInfo(metadata[i]));
                    this.columnMap[i] = i;
                    ++i;
                }
                this.endIndex = metadata.length;
                this.columnMap[this.endIndex] = -1;
                mi[this.endIndex] = new MetaInfo(this.endIndex, catalogName, schemaName, tableName, tableAlias, "_cdatasync_end", "_cdatasync_end", Types.TIMESTAMP, 0, 2, 0, 0, false, false, false, true, false, false, false, null, null, null);
                this.metaInfos = mi;
            }
        }
        return this.metaInfos;
    }
    
    @Override
    public Object getValue(final int n) throws Exception {
        // -99 is forwarded unchanged as the SQL type when the caller gives none.
        return this.getValue(n, -99);
    }
    
    @Override
    public Object getValue(final int column, final int sqlType) throws Exception {
        // the end column has no counterpart in the wrapped result set
        if (column == this.endIndex) {
            return null;
        }
        else {
            // Exposed positions are translated through columnMap; in the 3-column withEnd example,
            // position 4 reads the wrapped check column.
            return this.resultSet.getValue(this.columnMap[column], sqlType);
        }
    }
    
    @Override
    public int getColumnCount() {
        // Reports 0 until getMetadata has built the layout.
        if (this.metaInfos != null) {
            return this.metaInfos.length;
        }
        return 0;
    }
    
    @Override
    public int getRowsAffected() throws Exception {
        return this.resultSet.getRowsAffected();
    }
    
    @Override
    public void addNextPageWatcher(final INextPageWatcher nextPageWatcher) {
        this.resultSet.addNextPageWatcher(nextPageWatcher);
    }
}
