/*
 * Resolves column info by the column's position in sourceColumns. It reads columnInfos, and the
 * override array when one is given, at that same index. Columns not found in sourceColumns yield
 * null.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;

class ColumnMetaResolver extends ColumnInfoProvider {
    private SqlCollection<SqlColumn> sourceColumns;
    private SqlCollection<SqlColumn> targetColumns;
    private ColumnInfo[] columnInfos;
    private ColumnInfo[] columnInfoOverrides;

    public ColumnMetaResolver(SqlCollection<SqlColumn> sourceColumns, SqlCollection<SqlColumn> targetColumns, ColumnInfo[] columnInfoOverrides, ColumnInfo[] columnInfos) {
        this.sourceColumns = sourceColumns;
        this.targetColumns = targetColumns;
        this.columnInfos = columnInfos;
        this.columnInfoOverrides = columnInfoOverrides;
    }

    @Override
    public ColumnInfo getColumnInfo(SqlTable table, SqlColumn column) throws Exception {
        int indexOf = this.sourceColumns.indexOf(column);
        if (indexOf > -1) {
            ColumnInfo info = this.columnInfos[indexOf];
            // When overrides are present they must be at least as long as sourceColumns. The
            // override supplies the metadata passed to createFrom, while names still fall back to
            // columnInfos.
            ColumnInfo effective = this.columnInfoOverrides == null ? info : this.columnInfoOverrides[indexOf];
            SqlColumn sourceColumn = this.sourceColumns.get(indexOf);
            // The source column's own name and alias take precedence; the info's values are used
            // only when those are null.
            String name = sourceColumn.getColumnName() == null ? info.getColumnName() : sourceColumn.getColumnName();
            String alias = sourceColumn.getAlias() == null ? info.getColumnAlias() : sourceColumn.getAlias();
            return MetaInfo.createFrom(indexOf, sourceColumn.getTableName(), null, name, alias, effective);
        }
        return null;
    }
}
