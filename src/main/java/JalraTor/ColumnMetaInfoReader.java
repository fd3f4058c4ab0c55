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

/**
 * Builds MetaInfo entries for statement columns by passing each one to the analyzer and collecting
 * what it resolves.
 */
public final class ColumnMetaInfoReader {
    private StatementAnalyzer delegate;

    public ColumnMetaInfoReader(StatementAnalyzer paramStatementAnalyzer) {
        delegate = paramStatementAnalyzer;
    }

    public ColumnMetaInfoReader(IDataConnection paramIDataConnection, SqlStatement paramSqlStatement) {
        delegate = new StatementAnalyzer(paramIDataConnection, paramSqlStatement);
    }

    public SqlStatement getStatement() {
        return delegate.getStatement();
    }

    public List<MetaInfo> getColumnMetaInfos() throws Exception {
        SqlCollection localSqlCollection = getStatement().getColumns();
        MetaInfoCollector localMetaInfoCollector = new MetaInfoCollector();
        // A single column, such as a wildcard, may resolve to several entries, so the result can
        // be longer than the column list.
        for (int i = 0; i < localSqlCollection.size(); i++) {

            delegate.analyzeColumn((SqlColumn) localSqlCollection.get(i), localMetaInfoCollector);
        }
        return localMetaInfoCollector.infos;
    }

    public List<MetaInfo> getColumnMetaInfos(SqlColumn paramSqlColumn) throws Exception {
        MetaInfoCollector localMetaInfoCollector = new MetaInfoCollector();
        delegate.analyzeColumn(paramSqlColumn, localMetaInfoCollector);
        return localMetaInfoCollector.infos;
    }

    public MetaInfo getColumnMetaInfo(SqlColumn paramSqlColumn) throws Exception {
        MetaInfoCollector localMetaInfoCollector = new MetaInfoCollector();
        delegate.analyzeColumn(paramSqlColumn, localMetaInfoCollector);
        // Returns only the first resolved entry, or null when nothing resolved.
        return localMetaInfoCollector.infos.size() > 0 ? localMetaInfoCollector.infos.get(0) : null;
    }

    /**
     * Each resolved column is appended, and its list index becomes its ordinal.
     */
    class MetaInfoCollector implements ColumnHandler {
        public final List<MetaInfo> infos;

        MetaInfoCollector() {
            infos = new ArrayList<>();
        }

        @Override
        public void handleColumn(ColumnMetaInfoReader paramColumnMetaInfoReader, SqlTable paramSqlTable,
                SqlColumn paramSqlColumn, ColumnInfo paramColumnInfo) {
            MetaInfo localMetaInfo;
            // An unqualified wildcard keeps the column's own table name, while a qualified one
            // uses the matched table's alias.
            if ((paramSqlColumn instanceof SqlWildcardColumn)) {
                if (paramSqlColumn.getTable() == null) {
                    localMetaInfo = buildMetaInfo(infos.size(), paramColumnInfo, null, null);
                } else {
                    localMetaInfo = buildMetaInfo(infos.size(), paramColumnInfo, paramSqlTable.getAlias(), null);
                }
            } else {
                if ((paramSqlColumn instanceof SqlGeneralColumn)) {
                    String str = null;
                    if (paramSqlTable != null) {
                        // Columns from a nested join take the join's alias rather than the inner
                        // table's.
                        if (paramSqlTable.getNestedJoin() == null)
                            str = paramSqlTable.getAlias();
                        else {
                            str = paramSqlTable.getNestedJoin().getAlias();
                        }
                    }
                    localMetaInfo = buildMetaInfo(infos.size(), paramColumnInfo, str, paramSqlColumn.getAlias());
                } else {
                    localMetaInfo = buildMetaInfo(infos.size(), paramColumnInfo, null, paramSqlColumn.getAlias());
                }
            }

            infos.add(localMetaInfo);
        }

        @Override
        public void handleMissingColumn(ColumnMetaInfoReader paramColumnMetaInfoReader, SqlTable paramSqlTable,
                SqlColumn paramSqlColumn, ConnectorException paramSqlException, boolean[] paramArrayOfBoolean) {
        }

        private MetaInfo buildMetaInfo(int paramInt, ColumnInfo paramColumnInfo, String paramString1,
                String paramString2) {
            // A missing table or column alias falls back to the underlying table or column name.
            if (paramString1 == null) {
                paramString1 = paramColumnInfo.getTableName();
            }
            if (paramString2 == null) {
                paramString2 = paramColumnInfo.getColumnName();
            }
            return new MetaInfo(paramInt, paramColumnInfo.getCatalogName(), paramColumnInfo.getSchemaName(),
                    paramColumnInfo.getTableName(), paramString1, paramColumnInfo.getColumnName(), paramString2,
                    paramColumnInfo.getDataType(), paramColumnInfo.getBinaryDataType(), paramColumnInfo.getColumnSize(),
                    paramColumnInfo.getPrecision(), paramColumnInfo.getScale(), paramColumnInfo.getIsDbGenerated(),
                    paramColumnInfo.getIsOwnedByDB(), paramColumnInfo.getIsHidden(), paramColumnInfo.getIsNullable(),
                    paramColumnInfo.getIsReadonly(), paramColumnInfo.getIsKey(), paramColumnInfo.getIsAutoIncrement(),
                    paramColumnInfo.getDescription(), paramColumnInfo.getReference(),
                    InfoUtilities.cloneExtraInfo(paramColumnInfo));
        }
    }
}
