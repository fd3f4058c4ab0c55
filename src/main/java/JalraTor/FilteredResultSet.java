package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ILogger;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;

import java.util.ArrayList;

/**
 * A result set that drops pseudo columns from the metadata of the decorated result set and
 * publishes its read-only columns as writable. Key columns and the listed columns are passed
 * through unchanged.
 * <p>
 * This result set delegates all methods to the decorated result set. The getValue calls map the
 * ordinals to those of the decorated result set.
 */
class FilteredResultSet implements IResultSet
{

  private final IResultSet inner;
  private final CachedColumns mapper;
  /**
   * Names of columns that are never filtered or changed.
   */
  private final String[] hiddenColumns;

  private ILogger logger;

  private ColumnInfo[] metadataCache;

  private int[] visibleIndexes;

  /**
   * Constructs the filter.
   *
   * @param inner the result set to decorate
   * @param metadata the metadata for the inner result set
   * @param columns the names of the columns passed through unchanged
   */
  public FilteredResultSet(IResultSet inner, CachedColumns metadata, String[] columns, ILogger logger)
  {
    this.inner = inner;
    mapper = metadata;
    hiddenColumns = columns;
    this.logger = logger;
  }

  //
  // IResultSet
  //
  /**
   * Moves to the previous record.
   */
  @Override
  public boolean previous() throws Exception
  {
    return inner.previous();
  }

  /**
   * Moves to the next row of the result set.
   *
   * @return {@code true} if there are more rows to return; {@code false} otherwise.
   */
  @Override
  public boolean next() throws Exception
  {
    return inner.next();
  }

  /**
   * Moves the cursor to the record at the specified position.
   *
   * @param index the position of the record
   */
  @Override
  public boolean absolute(int index) throws Exception
  {
    return inner.absolute(index);
  }

  /**
   * Closes the decorated result set.
   */
  @Override
  public void close() throws Exception
  {
    inner.close();
  }

  /**
   * Built on first call and cached; getValue needs this call first, since visibleIndexes is set
   * only here.
   */
  @Override
  public ColumnInfo[] getMetadata() throws Exception
  {
    ArrayList outerMetadata;
    ArrayList outerOrdinals;

    if (metadataCache != null)
    {
      return metadataCache;
    }

    ColumnInfo[] innerMetadata = inner.getMetadata();

    outerMetadata = new ArrayList();
    // The inner ordinals of the published columns.
    outerOrdinals = new ArrayList();

    for (int i = 0; i < innerMetadata.length; i++)
    {
      ColumnInfo ci = innerMetadata[i];

      // Key columns and listed columns skip the pseudo-column and read-only checks.
      if (!ci.getIsKey() && !StringUtils3.contains(hiddenColumns, ci.getColumnName()))
      {
        boolean discard = false;
        try
        {
          // A failed column lookup leaves discard false, so the column is kept.
          discard = StringUtils3.parseBoolean(
              mapper.getColumn(ci.getColumnName()).getExtraInfo("IsPseudoColumn"),
              false);
        }
        catch (ConnectorException e0)
        {
        }

        if (discard)
        {
          if (logger != null)
          {
            logger.log(5, LogCategory.METADATA, "Discard the pseudo column: "
                + ci.getColumnName());
          }
          // A discarded column gets no entry, so later outer ordinals shift down by one.
          continue;
        }
        else if (ci.getIsReadonly())
        {
          // Publish the read-only column as writable.
          outerMetadata.add(
              new MetaInfo(
                  ci.getOrdinal(),
                  ci.getCatalogName(),
                  ci.getSchemaName(),
                  ci.getTableName(),
                  ci.getTableAlias(),
                  ci.getColumnName(),
                  ci.getColumnAlias(),
                  ci.getDataType(),
                  ci.getBinaryDataType(),
                  ci.getColumnSize(),
                  ci.getPrecision(),
                  ci.getScale(),
                  ci.getIsDbGenerated(),
                  ci.getIsOwnedByDB(),
                  ci.getIsHidden(),
                  ci.getIsNullable(),
                  false,
                  ci.getIsKey(),
                  ci.getIsAutoIncrement(),
                  ci.getDescription(),
                  ci.getReference(),
                  InfoUtilities.cloneExtraInfo(ci)));

          // The inner ordinal is stored so getValue maps outer positions back.
          outerOrdinals.add(Integer.valueOf(i));
        }
        else
        {
          outerMetadata.add(ci);

          outerOrdinals.add(Integer.valueOf(i));
        }
      }
      else
      {
        // Key columns and listed columns are passed through unchanged.
        outerMetadata.add(ci);
        outerOrdinals.add(Integer.valueOf(i));
      }
    }

    // Cache the column information and the ordinal index at the same time.
    metadataCache = (ColumnInfo[])outerMetadata.toArray(new ColumnInfo[0]);
    visibleIndexes = new int[outerOrdinals.size()];
    for (int i = 0; i < outerOrdinals.size(); i++)
    {
      visibleIndexes[i] = ((Integer)outerOrdinals.get(i)).intValue();
    }

    return metadataCache;
  }

  /**
   * Gets the value of the field with the given ordinal.
   *
   * @param index the ordinal for the field value
   *
   * @return object containing the field value
   */
  @Override
  public Object getValue(int index) throws Exception
  {
    // Maps the outer ordinal to the inner one, e.g. with inner column 1 discarded, outer 1 reads
    // inner 2.
    int mapped = visibleIndexes[index];

    return inner.getValue(mapped);
  }

  /**
   * Gets the value of the field with the given ordinal.
   *
   * @param index the ordinal for the field value
   * @param sqlType passed on to the decorated result set
   *
   * @return object containing the field value
   */
  @Override
  public Object getValue(int index, int sqlType) throws Exception
  {
    int mapped = visibleIndexes[index];

    return inner.getValue(mapped, sqlType);
  }

  /**
   * Returns the number of columns in the result set.
   *
   * @return the number of columns, or 0 if the metadata was not read yet.
   */
  @Override
  public int getColumnCount()
  {
    if (metadataCache != null)
    {
      return metadataCache.length;
    }
    return 0;
  }

  /**
   * Returns the rows affected as reported by the decorated result set.
   */
  @Override
  public int getRowsAffected() throws Exception
  {
    return inner.getRowsAffected();
  }

  /**
   * Adds a next page watcher to the decorated result set.
   *
   * @param watcher the watcher to add
   */
  @Override
  public void addNextPageWatcher(INextPageWatcher watcher)
  {
    inner.addNextPageWatcher(watcher);
  }

}
