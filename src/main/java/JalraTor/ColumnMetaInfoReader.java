/*
 * Turns the columns of a parsed SQL statement into a list of MetaInfo records. A StatementAnalyzer
 * does the lookup: it is given each column together with a MetaInfoCollector, and it calls the
 * collector back once per resolved column. The collector numbers entries in the order they arrive
 * and fills any missing table or column alias from the column's own info. The analyzer can be
 * built here from a connection and statement, or passed in ready made.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.List;

public final class ColumnMetaInfoReader {
    /**
     * Does all statement and column resolution; this class only gathers what it reports back.
     */
    private StatementAnalyzer delegate;

    public ColumnMetaInfoReader(StatementAnalyzer analyzer) {
        delegate = analyzer;
    }

    public ColumnMetaInfoReader(IDataConnection connection, SqlStatement statement) {
        delegate = new StatementAnalyzer(connection, statement);
    }

    public SqlStatement getStatement() {
        return delegate.getStatement();
    }

    /**
     * Each column is analyzed in statement order into one shared collector, so ordinals keep
     * counting across columns. A column the analyzer reports as missing adds nothing, so the list
     * can be shorter than the column count.
     */
    public List<MetaInfo> getColumnMetaInfos() throws Exception {
        SqlCollection columns = getStatement().getColumns();
        MetaInfoCollector collector = new MetaInfoCollector();
        for (int i = 0; i < columns.size(); i++) {

            delegate.analyzeColumn((SqlColumn) columns.get(i), collector);
        }
        return collector.infos;
    }

    /**
     * Uses a fresh collector, so ordinals restart at 0 for this one column.
     */
    public List<MetaInfo> getColumnMetaInfos(SqlColumn column) throws Exception {
        MetaInfoCollector collector = new MetaInfoCollector();
        delegate.analyzeColumn(column, collector);
        return collector.infos;
    }

    public MetaInfo getColumnMetaInfo(SqlColumn column) throws Exception {
        MetaInfoCollector collector = new MetaInfoCollector();
        delegate.analyzeColumn(column, collector);
        // Returns only the first entry the analyzer reported, or null when it reported none, for
        // example when the column was handled as missing.
        return collector.infos.size() > 0 ? collector.infos.get(0) : null;
    }

    /**
     * Called back by the analyzer. It appends one MetaInfo per call, and the list position at the
     * time of the call becomes that entry's ordinal.
     */
    class MetaInfoCollector implements ColumnHandler {
        public final List<MetaInfo> infos;

        MetaInfoCollector() {
            infos = new ArrayList<>();
        }

        @Override
        public void handleColumn(ColumnMetaInfoReader reader, SqlTable table,
                SqlColumn column, ColumnInfo columnInfo) {
            MetaInfo metaInfo;
            // For a wildcard column, no column alias is passed, so each entry keeps its real
            // column name as its alias. A table alias is used only when the wildcard names a
            // table, as in t.*.
            if ((column instanceof SqlWildcardColumn)) {
                if (column.getTable() == null) {
                    metaInfo = buildMetaInfo(infos.size(), columnInfo, null, null);
                } else {
                    metaInfo = buildMetaInfo(infos.size(), columnInfo, table.getAlias(), null);
                }
            } else {
                if ((column instanceof SqlGeneralColumn)) {
                    String tableAlias = null;
                    // A column in a nested join takes the join's alias instead of the table's own
                    // alias. A null table leaves the alias null, and buildMetaInfo then falls back
                    // to the real table name.
                    if (table != null) {
                        if (table.getNestedJoin() == null)
                            tableAlias = table.getAlias();
                        else {
                            tableAlias = table.getNestedJoin().getAlias();
                        }
                    }
                    metaInfo = buildMetaInfo(infos.size(), columnInfo, tableAlias, column.getAlias());
                } else {
                    // Columns that are neither wildcard nor general get no table alias, so the
                    // real table name is used for it.
                    metaInfo = buildMetaInfo(infos.size(), columnInfo, null, column.getAlias());
                }
            }

            infos.add(metaInfo);
        }

        /**
         * Leaves the missing column out of the result and leaves the handled flag as it was.
         */
        @Override
        public void handleMissingColumn(ColumnMetaInfoReader reader, SqlTable table,
                SqlColumn column, ConnectorException err, boolean[] handled) {
        }

        /**
         * A null alias falls back to the real name. For example, a column "id" with no alias in
         * table "users" ends up with alias "id" and table alias "users". Extra info is passed
         * through InfoUtilities.cloneExtraInfo rather than handed over directly.
         */
        private MetaInfo buildMetaInfo(int ordinal, ColumnInfo columnInfo, String tableAlias,
                String columnAlias) {
            if (tableAlias == null) {
                tableAlias = columnInfo.getTableName();
            }
            if (columnAlias == null) {
                columnAlias = columnInfo.getColumnName();
            }
            return new MetaInfo(ordinal, columnInfo.getCatalogName(), columnInfo.getSchemaName(),
                    columnInfo.getTableName(), tableAlias, columnInfo.getColumnName(), columnAlias,
                    columnInfo.getDataType(), columnInfo.getBinaryDataType(), columnInfo.getColumnSize(),
                    columnInfo.getPrecision(), columnInfo.getScale(), columnInfo.getIsDbGenerated(),
                    columnInfo.getIsOwnedByDB(), columnInfo.getIsHidden(), columnInfo.getIsNullable(),
                    columnInfo.getIsReadonly(), columnInfo.getIsKey(), columnInfo.getIsAutoIncrement(),
                    columnInfo.getDescription(), columnInfo.getReference(),
                    InfoUtilities.cloneExtraInfo(columnInfo));
        }
    }
}
