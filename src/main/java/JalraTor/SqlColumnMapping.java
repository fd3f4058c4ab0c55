/*
 * Pairs the source columns of a parsed INSERT, UPSERT, UPDATE or DELETE statement with its target
 * columns. Where table metadata is available, it also attaches ColumnInfo descriptions, then
 * decides which columns are keys. The parser-based constructors extract source columns, target
 * columns and table through selectColumns, targetColumns and parseTable, and every constructor
 * ends in the seven-argument one. That constructor calls init() once before the column loop,
 * onColumn(i) after each position is filled, and initKeys last, so overriding hooks see the arrays
 * filled in that order.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataConnection;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;

import java.util.ArrayList;
import java.util.List;

public class SqlColumnMapping {
    /**
     * Both are set together by setKeyIndexes; keyColumnNames[k] is the metadata name of the column
     * at keyIndexes[k].
     */
    public String[] keyColumnNames;
    public int[] keyIndexes;
    /**
     * Sized by the source columns, while the three arrays below are sized by the target columns;
     * position i in all four describes the same column pair.
     */
    public final String[] columnNames;
    public final ColumnInfo[] columnInfos;
    public final String[] aliasNames;
    /**
     * ordinals[i] is the position of source column i in the ColumnIndex, found by its lowercase
     * name.
     */
    public final int[] ordinals;

    /**
     * Synthesizes one target column per metadata column, in metadata order, all bound to table.
     */
    private static SqlCollection<SqlColumn> buildColumns(SqlTable table, CachedColumns meta) throws ConnectorException {
        SqlCollection<SqlColumn> cols = new SqlCollection<SqlColumn>();
        for (int i = 0; i < meta.size(); i++)
            cols.add(new SqlGeneralColumn(table, meta.getColumnName(i)));
        return cols;
    }

    public SqlColumnMapping(ColumnIndex map, SqlParser parser, IDataConnection connection) throws ConnectorException {
        this(map, parser, connection, (CachedColumns)null, false);
    }

    public SqlColumnMapping(ColumnIndex map, SqlParser parser, CachedColumns meta, IDataConnection connection) throws ConnectorException {
        this(map, parser, connection, meta, false);
    }

    public SqlColumnMapping(ColumnIndex map, SqlParser parser, IDataConnection connection, boolean strictSchema) throws ConnectorException {
        this(map, parser, connection, (CachedColumns)null, strictSchema);
    }

    public SqlColumnMapping(ColumnIndex map, SqlParser parser, IDataConnection connection, CachedColumns meta, boolean strictSchema) throws ConnectorException {
        this(map, selectColumns(parser), targetColumns(parser), parseTable(parser), meta, connection, strictSchema);
    }

    public SqlColumnMapping(ColumnIndex map, SqlCollection<SqlColumn> oldTable, SqlCollection<SqlColumn> newTable, SqlTable table, IDataConnection connection) throws ConnectorException {
        this(map, oldTable, newTable, table, connection, false);
    }

    public SqlColumnMapping(ColumnIndex map, SqlCollection<SqlColumn> oldTable, SqlCollection<SqlColumn> newTable, SqlTable table, IDataConnection connection, boolean strictSchema) throws ConnectorException {
        this(map, oldTable, newTable, table, (CachedColumns)null, connection, strictSchema);
    }

    /**
     * A non-null table with no metadata triggers a metadata fetch through the connection, and an
     * empty target list is then replaced by every metadata column. The loop runs over the source
     * columns but indexes newTable, so newTable needs at least as many entries as oldTable.
     */
    public SqlColumnMapping(ColumnIndex map, SqlCollection<SqlColumn> oldTable, SqlCollection<SqlColumn> newTable, SqlTable table, CachedColumns meta, IDataConnection connection, boolean strictSchema) throws ConnectorException {
        if (table != null && meta == null)
            meta = new CachedColumns(ConnectionStringParser.getColumns(connection, table.getCatalog(), table.getSchema(), table.getName()));
        if (newTable.size() != 0 || meta == null)
            ;
        else
            newTable = buildColumns(table, meta);
        columnNames = new String[oldTable.size()];
        columnInfos = new ColumnInfo[newTable.size()];
        aliasNames = new String[newTable.size()];
        ordinals = new int[newTable.size()];
        init();
        for (int i = 0; i < oldTable.size(); i++) {
            columnNames[i] = oldTable.get(i).getColumnName();
            // columnNames keeps the source name as given, while aliasNames stores the target name
            // in lowercase.
            ordinals[i] = map.indexOf(columnNames[i].toLowerCase());
            aliasNames[i] = newTable.get(i).getColumnName().toLowerCase();
            if (meta != null) {
                // Strict mode leaves columnInfos[i] null when the metadata lacks the target
                // column, which later excludes it from key detection.
                if (strictSchema) {
                    int n = meta.indexOf(newTable.get(i).getColumnName(), null);
                    columnInfos[i] = (n == -1 ? null : meta.getColumn(n));
                } else {
                    // This cast makes the connection handed in also be a ConnectionContext.
                    // With FlexibleSchema on, unknown columns get a made-up ColumnInfo instead of
                    // a metadata lookup.
                    if (((ConnectionContext)connection).getBooleanOption(DbOptions.FlexibleSchema, false)) {
                        // A known column still uses its metadata; only unknown ones get the
                        // name-and-alias ColumnInfo. Without FlexibleSchema, the lookup goes
                        // straight to meta.getColumn by name.
                        if (meta.hasColumn(newTable.get(i).getColumnName()))
                            columnInfos[i] = meta.getColumn(newTable.get(i).getColumnName());
                        else
                            columnInfos[i] = new ColumnInfo(newTable.get(i).getColumnName(), 
                                    (newTable.get(i)).getAlias());
                    }
                    else
                        columnInfos[i] = meta.getColumn(newTable.get(i).getColumnName());
                }
            }
            onColumn(i);
        }
        // Keys come last because findKeyColumns reads the finished columnInfos.
        initKeys(map);
    }

    public void init() {}

    public void onColumn(int i) {}

    /**
     * Each index must point at a non-null element of columnInfos, since the key name is read from
     * it.
     */
    public void setKeyIndexes(int[] keyIndexes) {
        this.keyIndexes = keyIndexes;
        keyColumnNames = new String[this.keyIndexes.length];
        for (int i = 0; i < this.keyIndexes.length; i++)
            keyColumnNames[i] = (columnInfos[this.keyIndexes[i]]).getColumnName();
    }

    /**
     * Explicit key names from the ColumnIndex take priority, each converted to its position in
     * that index. Without them, keys are the columns whose ColumnInfo passes isKeyColumn.
     */
    protected void initKeys(ColumnIndex indexes) {
        if (columnInfos == null)
            return;
        String[] keys = indexes.getKeyNames();
        String[] names = keys;
        if (names == null) {
            setKeyIndexes(findKeyColumns());
        } else {
            keyIndexes = new int[names.length];
            for(int i=0; i<names.length; ++i) {
                keyIndexes[i] = indexes.indexOf(names[i]);
            }
            setKeyIndexes(keyIndexes);
        }
    }

    /**
     * Collects positions whose ColumnInfo is present and marked as a key, in column order; columns
     * without metadata never become keys here.
     */
    private int[] findKeyColumns() {
        List<Integer> newKeys = new ArrayList<Integer>();
        for (int i = 0; i < columnInfos.length; i++) {
            if (columnInfos[i] != null && isKeyColumn(columnInfos[i]))
                newKeys.add(Integer.valueOf(i));
        }
        int[] arrayKeyColumns = new int[newKeys.size()];
        for (int j = 0; j < newKeys.size(); j++)
            arrayKeyColumns[j] = newKeys.get(j);
        return arrayKeyColumns;
    }

    /**
     * Override point for key detection; the default relies on the metadata's key flag.
     */
    protected boolean isKeyColumn(ColumnInfo column) {
        return column.getIsKey();
    }

    /**
     * Source columns are the statement's select column list; returns null for any other statement
     * type.
     */
    private static SqlCollection<SqlColumn> selectColumns(SqlParser parser) {
        SqlCollection<SqlColumn> selectColumnChangeTable = null;
        if (parser.getStatementType() == StatementType.INSERT) {
            selectColumnChangeTable = parser.getInsert().getSelect().getColumns();
        } else if (parser.getStatementType() == StatementType.UPSERT) {
            selectColumnChangeTable = parser.getUpsert().getSelect().getColumns();
        } else if (parser.getStatementType() == StatementType.UPDATE) {
            selectColumnChangeTable = parser.getUpdate().getSelect().getColumns();
        } else if (parser.getStatementType() == StatementType.DELETE) {
            selectColumnChangeTable = parser.getDelete().getSelect().getColumns();
        }
        return selectColumnChangeTable;
    }

    /**
     * Target columns are the statement's own column list, except for DELETE, which reuses the
     * select columns so that source and target coincide.
     */
    private static SqlCollection<SqlColumn> targetColumns(SqlParser parser) {
        SqlCollection<SqlColumn> targetColumnChangeTable = null;
        if (parser.getStatementType() == StatementType.INSERT) {
            targetColumnChangeTable = parser.getInsert().getColumns();
        } else if (parser.getStatementType() == StatementType.UPSERT) {
            targetColumnChangeTable = parser.getUpsert().getColumns();
        } else if (parser.getStatementType() == StatementType.UPDATE) {
            targetColumnChangeTable = parser.getUpdate().getColumns();
        } else if (parser.getStatementType() == StatementType.DELETE) {
            targetColumnChangeTable = parser.getDelete().getSelect().getColumns();
        }
        return targetColumnChangeTable;
    }

    /**
     * Returns null for other statement types; a null table makes the main constructor skip the
     * metadata fetch.
     */
    private static SqlTable parseTable(SqlParser parser) {
        SqlTable table = null;
        if (parser.getStatementType() == StatementType.INSERT) {
            table = parser.getInsert().getTable();
        } else if (parser.getStatementType() == StatementType.UPSERT) {
            table = parser.getUpsert().getTable();
        } else if (parser.getStatementType() == StatementType.UPDATE) {
            table = parser.getUpdate().getTable();
        } else if (parser.getStatementType() == StatementType.DELETE) {
            table = parser.getDelete().getTable();
        }
        return table;
    }
}
