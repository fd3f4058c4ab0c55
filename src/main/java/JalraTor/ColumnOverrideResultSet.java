/*
 * Wraps another result set and rewrites its column metadata: a matching column definition can
 * change a column's key flag, JDBC type, size, precision and scale, a cached column override can
 * change its key flag, and stripKeys clears every key flag. The rebuilt metadata is computed on
 * the first getMetadata call and cached, and the same pass records a value converter for each
 * column whose type was changed. The getValue methods then pass values through those converters,
 * while row movement, closing, counts and page watchers go straight to the wrapped source. Size
 * limits from the write options then widen long text and binary columns in the cached metadata.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper over an existing resultset that can modify the metadata.
 */
class ColumnOverrideResultSet implements IResultSet {
    /**
     * Underlying result set; all row movement and every raw value come from it.
     */
    private IResultSet source;
    /**
     * Only the key flag of a matching cached column is read; it replaces the source key flag when
     * the two differ and no definition matches the column.
     */
    private CachedColumns overrides;
    private SqlCollection<SqlColumnDefinition> columnDefinitions;
    /**
     * Null until the first getMetadata call, which fills it; later calls return this same array.
     */
    private ColumnInfo[] cachedMetadata;

    // converters for every column that needs a type override due to a column definition
    private JdbcTypeIndex typeOverrides;
    /**
     * Must be non-null once getMetadata runs, since its limit and offsetLimit are read there, and
     * it is also handed to every converter call.
     */
    private WriteOptions options;
    /**
     * When true, every column in the rebuilt metadata has its key flag cleared, even one with no
     * definition or override.
     */
    private boolean stripKeys;

    /**
     * Construction only stores the arguments; nothing is read from the source until getMetadata or
     * a row method is called.
     */
    public ColumnOverrideResultSet(
        IResultSet source,
        CachedColumns overrides,
        SqlCollection<SqlColumnDefinition> columnDefinitions,
        WriteOptions options,
        boolean stripKeys
        ) {
        this.source = source;
        this.overrides = overrides;
        this.columnDefinitions = columnDefinitions;
        this.cachedMetadata = null;
        this.options = options;
        this.stripKeys = stripKeys;
    }

    /**
     * Cursor movement passes through unchanged; the metadata and converters depend only on the
     * columns, so they stay valid on any row.
     */
    @Override
    public boolean previous() throws Exception {
        return source.previous();
    }

    @Override
    public boolean next() throws Exception {
        return source.next();
    }

    @Override
    public boolean absolute(int position) throws Exception {
        return source.absolute(position);
    }

    @Override
    public void close() throws Exception {
        source.close();
    }

    @Override
    public ColumnInfo[] getMetadata() throws Exception {
        // The whole rebuild, limit passes included, runs only while the cache is empty, so later
        // calls cost nothing.
        if (cachedMetadata == null) {
            // With neither definitions nor overrides the source array is taken as is, though the
            // limit passes below may still build a new array from it.
            if (overrides == null && columnDefinitions == null) {
                cachedMetadata = source.getMetadata();
            } else {
                List list = new ArrayList();
                ColumnInfo[] cols = source.getMetadata();
                // Exactly one entry is added per source column, so indexes in the rebuilt array
                // match the column indexes used by getValue and typeOverrides.
                for (int z = 0; z < cols.length; z++) {
                    ColumnInfo info = cols[z];

                    // override the column properties with the definition
                    SqlColumnDefinition def = this.findColumnDefinition(info.getColumnName());
                    ColumnInfo attr = null;

                    if (overrides != null)
                        attr = overrides.hasColumn(info.getColumnName())
                                ? overrides.getColumn(info.getColumnName())
                                : null;

                    // A column is rebuilt only if a definition matches it, an override disagrees
                    // with its key flag, or stripKeys is set; otherwise the original ColumnInfo
                    // object is kept.
                    if (def != null || (attr != null && info.getIsKey() != attr.getIsKey()) || stripKeys) {
                        // the column needs changes, so replace the values
                        boolean isKey = info.getIsKey();

                        // Key precedence: the definition's IsKey wins, then the override's flag,
                        // then the source flag; stripKeys then forces false over all of them.
                        if (def != null)
                            isKey = def.IsKey;
                        else if (attr != null)
                            isKey = attr.getIsKey();

                        if (stripKeys)
                            isKey = false;

                        // preserve any existing extended values
                        List extraInfo = InfoUtilities.cloneExtraInfo(info);
                        int datatype = info.getDataType();

                        // The type changes only when the definition names a non-empty DataType
                        // whose JDBC code differs from the source type; for example a VARCHAR
                        // column defined with a type whose code is INTEGER gets datatype INTEGER
                        // and a VARCHAR-to-INTEGER converter stored at its index.
                        if (def != null && !StringUtils3.isEmpty(def.DataType) && datatype != TypeNames.getJdbcTypeCode(def.DataType))
                        {
                            datatype = TypeNames.getJdbcTypeCode(def.DataType);

                            // The converter index is created on the first type change only, sized
                            // to the column count, so it stays null when no column changes type
                            // and getValue then skips all conversion.
                            if (typeOverrides == null)
                                typeOverrides = new JdbcTypeIndex(cols.length);
                            typeOverrides.set(z, datatype, TypeConverters.findConverter(info.getDataType(), datatype));

                            // mark the column as having a specified data type
                            extraInfo.add( "IsSpecifiedColumnDataType" );
                            extraInfo.add( "true" );
                        }

                        int dataSize = info.getColumnSize();
                        int precision = info.getPrecision();
                        int scale = info.getScale();

                        // The temporal check uses the possibly overridden type; such columns get
                        // size and precision 255, and the definition's ColumnSize is read as the
                        // scale, defaulting to 0 when it does not parse.
                        if (JdbcDataAccess.isTemporalType(datatype)) {
                            dataSize = 255;
                            precision = 255;

                            if (def != null && !StringUtils3.isEmpty(def.ColumnSize))
                                scale = StringUtils3.parseIntOrDefault(def.ColumnSize, 0);
                        } else {
                            // For other types ColumnSize sets both size and precision, falling
                            // back to 255 when it does not parse, so "50" gives 50 and 50; Scale
                            // falls back to 0.
                            if (def != null && !StringUtils3.isEmpty(def.ColumnSize)) {
                                dataSize = StringUtils3.parseIntOrDefault(def.ColumnSize, 255);
                                precision = StringUtils3.parseIntOrDefault(def.ColumnSize, 255);
                            }

                            if (def != null && !StringUtils3.isEmpty(def.Scale))
                                scale = StringUtils3.parseIntOrDefault(def.Scale, 0);
                        }


                        // Every property not decided above is copied from the source column
                        // unchanged.
                        MetaInfo meta =
                                new MetaInfo(
                                    info.getOrdinal(),
                                    info.getCatalogName(),
                                    info.getSchemaName(),
                                    info.getTableName(),
                                    info.getTableAlias(),
                                    info.getColumnName(),
                                    info.getColumnAlias(),
                                    datatype,
                                    info.getBinaryDataType(),
                                    dataSize,
                                    precision,
                                    scale,
                                    info.getIsDbGenerated(),
                                    info.getIsOwnedByDB(),
                                    info.getIsHidden(),
                                    info.getIsNullable(),
                                    info.getIsReadonly(),
                                    isKey,
                                    info.getIsAutoIncrement(),
                                    info.getDescription(),
                                    info.getReference(),
                                    extraInfo
                                );

                        list.add(meta);
                    } else {
                        list.add(info);
                    }
                }

                cachedMetadata = (ColumnInfo[]) list.toArray(new MetaInfo[list.size()]);
            }

            // With a positive limit, non-key VARCHAR, CHAR and CLOB columns whose size exceeds it
            // are reported with size Integer.MAX_VALUE; a limit of 4000 turns size 8000 into
            // Integer.MAX_VALUE but leaves size 4000 alone, and precision and scale are kept.
            if (options.limit > 0) {
                List list = new ArrayList();
                ColumnInfo[] columns = cachedMetadata;

                for (ColumnInfo col: columns) {
                    if ((col.getDataType() == Types.VARCHAR || col.getDataType() == Types.CHAR || col.getDataType() == Types.CLOB) && !col.getIsKey() && col.getColumnSize() > options.limit) {
                        list.add(new MetaInfo(
                                        col.getOrdinal(),
                                        col.getCatalogName(),
                                        col.getSchemaName(),
                                        col.getTableName(),
                                        col.getTableAlias(),
                                        col.getColumnName(),
                                        col.getColumnAlias(),
                                        col.getDataType(),
                                        col.getBinaryDataType(),
                                        Integer.MAX_VALUE,
                                        col.getPrecision(),
                                        col.getScale(),
                                        col.getIsDbGenerated(),
                                        col.getIsOwnedByDB(),
                                        col.getIsHidden(),
                                        col.getIsNullable(),
                                        col.getIsReadonly(),
                                        col.getIsKey(),
                                        col.getIsAutoIncrement(),
                                        col.getDescription(),
                                        col.getReference(),
                                        InfoUtilities.cloneExtraInfo(col)
                                ));
                    } else {
                        list.add(col);
                    }
                }

                cachedMetadata = (ColumnInfo[]) list.toArray(new MetaInfo[list.size()]);
            }

            // the offset limit applies to binary fields
            if (options.offsetLimit > 0) {
                List list = new ArrayList();
                ColumnInfo[] columns = cachedMetadata;

                for (ColumnInfo col: columns) {
                    // Same widening as the text pass, but for non-key VARBINARY and BINARY columns
                    // compared against offsetLimit; when both limits are set this pass works on
                    // the output of the text pass.
                    if ((col.getDataType() == Types.VARBINARY || col.getDataType() == Types.BINARY) && !col.getIsKey() && col.getColumnSize() > options.offsetLimit) {
                        list.add(new MetaInfo(
                                        col.getOrdinal(),
                                        col.getCatalogName(),
                                        col.getSchemaName(),
                                        col.getTableName(),
                                        col.getTableAlias(),
                                        col.getColumnName(),
                                        col.getColumnAlias(),
                                        col.getDataType(),
                                        col.getBinaryDataType(),
                                        Integer.MAX_VALUE,
                                        col.getPrecision(),
                                        col.getScale(),
                                        col.getIsDbGenerated(),
                                        col.getIsOwnedByDB(),
                                        col.getIsHidden(),
                                        col.getIsNullable(),
                                        col.getIsReadonly(),
                                        col.getIsKey(),
                                        col.getIsAutoIncrement(),
                                        col.getDescription(),
                                        col.getReference(),
                                        InfoUtilities.cloneExtraInfo(col)
                                ));
                    } else {
                        list.add(col);
                    }
                }

                cachedMetadata = (ColumnInfo[]) list.toArray(new MetaInfo[list.size()]);
            }
        }

        return cachedMetadata;
    }

    @Override
    public Object getValue(int column) throws Exception {
        // if we have a converter for the column, then apply it; otherwise, use the native result
        if (typeOverrides != null) {
            // Converters exist only after getMetadata has run, because typeOverrides is filled
            // there; before that, values come straight from the source.
            ColumnInfo[] info = getMetadata();

            // The lookup uses the column index and the type its metadata now reports; a null
            // result falls through to the plain source value.
            Invocable conv = typeOverrides.get(column, info[column].getDataType());

            if (conv != null)
                if (TypeConverters.IDENTITY.equals(conv))
                    // it is the identity converter, so we're just going to ask for the value as its exact type
                    return source.getValue(column, info[column].getDataType());
                else
                    // otherwise, ask as any value, and convert
                    return conv.invoke(source.getValue(column), options);
        }

        // we don't have a converter, so just get it as an object
        return source.getValue(column);
    }

    @Override
    public Object getValue(int column, int valueType) throws Exception {
        // if we have a converter for the column, then apply it
        if (typeOverrides != null) {
            // Here the lookup uses the caller's requested type instead of the metadata type; with
            // no converter or the identity converter the source is asked for that type directly.
            Invocable conv = typeOverrides.get(column, valueType);

            if (conv != null && !TypeConverters.IDENTITY.equals(conv))
                return conv.invoke(source.getValue(column), options);
        }

        // we don't have a converter, so ask the source for the requested type
        return source.getValue(column, valueType);
    }

    @Override
    public int getColumnCount() {
        // The source count matches the rebuilt metadata length, since each source column yields
        // exactly one metadata entry.
        return source.getColumnCount();
    }

    @Override
    public int getRowsAffected() throws Exception {
        return source.getRowsAffected();
    }

    @Override
    public void addNextPageWatcher(INextPageWatcher watcher) {
        source.addNextPageWatcher(watcher);
    }

    /**
     * Returns the first definition whose name matches by StringUtils3.namesMatch, or null when
     * there are no definitions or none match; a later definition with a duplicate name is never
     * used.
     */
    private SqlColumnDefinition findColumnDefinition(String colName) {
        if (columnDefinitions != null)
            for (SqlColumnDefinition def: columnDefinitions) {
                if (StringUtils3.namesMatch(colName, def.ColumnName))
                    return def;
            }

        return null;
    }
}
