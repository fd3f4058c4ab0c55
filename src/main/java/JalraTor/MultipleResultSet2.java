/*
 * Exposes several result sets from a stream of row batches taken from a ManagedConnection. In each
 * batch, rows marked @isschema describe the columns of the run of data rows that follows them. The
 * fields rows and rowIndex form a cursor that advanceBatch, readSchemaRows and readDataRows move
 * forward. open must run first to build the first result into field a. next drains a and pulls
 * further batches of data rows. nextResult closes a and builds the result for the next schema
 * group.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IMultipleResultSet;
import cdata.sql.IResultSet;
import cdata.sql.ISPResultSet;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

class MultipleResultSet2 extends PagedResultSetBase implements IMultipleResultSet {
  private ManagedConnection resultSource;
  private List<ResultRow> rows;
  /**
   * Index of the next unread row in rows; it is reset to 0 whenever a new batch is taken.
   */
  private int rowIndex = -1;
  private SQLQuery query;
  /**
   * Columns of the current result; next reuses them when later batches carry only data rows.
   */
  private CachedColumns columnMetadata;
  private SqlTable table;

  public MultipleResultSet2(ExtendedDataConnection database, ManagedConnection resultSource, SQLQuery query) {
    super(database, null);
    this.resultSource = resultSource;
    this.query = query;
  }

  public void open()
    throws Exception {
    advanceBatch();
    this.table = resolveTable(this.query);
    this.a = openCurrentResult();

    if (this.a != null)
      this.columns = this.a.getMetadata();
  }

  @Override
  public boolean nextResult()
    throws Exception {
    if (this.a != null) {
      this.a.close();
      this.a = null;
      this.columns = null;
    }
    advanceBatch();
    // advanceBatch sets rows to null only when the batch is used up and the source has no more
    // batches, which ends the results.
    if (this.rows == null) {
      return false;
    }
    this.a = openCurrentResult();
    this.columns = this.a.getMetadata();

    return true;
  }

  @Override
  public boolean isSPResult() {
    if ((this.a != null) && ((this.a instanceof ISPResultSet))) {
      return true;
    }
    return false;
  }

  @Override
  public boolean previous()
    throws Exception {
    return super.previous();
  }

  @Override
  public boolean next()
    throws Exception {
    if (this.a == null) {
      return false;
    }
    if (this.a.next()) {
      return true;
    }

    // Empty batches are skipped; any other batch replaces the cursor and closes the spent result.
    while (this.resultSource.isReady()) {
      List batch = this.resultSource.getSettings();
      if (batch.size() <= 0) {
        continue;
      }
      startBatch(batch);

      ResultRow firstRow = (ResultRow)batch.get(0);
      // A batch that opens with a schema row starts the next result. That row is left unread at
      // index 0 and a stays null, so a later nextResult finds the batch still current in
      // advanceBatch and builds its result.
      if (firstRow.getAttribute("@isschema") != null) {
        return false;
      }
      ResultSetBuilder2 result = new ResultSetBuilder2(this.connection, null);
      // Data rows of a continuing batch reuse the column metadata of the current result.
      this.a = result.executeQuery(this.columnMetadata, readDataRows(), this.table);
      if (this.a.next()) {
        return true;
      }
    }

    if (this.a != null) {
      this.a.close();
      this.a = null;
    }
    return false;
  }

  @Override
  public boolean absolute(int rowNumber)
    throws Exception {
    return super.absolute(rowNumber);
  }

  @Override
  public void close() throws Exception {
    super.close();
  }

  private void advanceBatch()
    throws Exception {
    // The first call takes a batch. Later calls take a new one only after rowIndex has passed the
    // end, so leftover rows of the current batch stay for the next result.
    if (this.rows == null) {
      this.rows = this.resultSource.getSettings();
      this.rowIndex = 0;
    }
    else if (this.rowIndex >= this.rows.size())
      if (!this.resultSource.isReady()) {
        this.rows = null;
      } else {
        this.rows = this.resultSource.getSettings();
        this.rowIndex = 0;
      }
  }

  private IResultSet openCurrentResult() throws Exception
  {
    List schemaRows = readSchemaRows();
    List resultRows = readDataRows();
    ResultSetBuilder2 result = new ResultSetBuilder2(this.connection, null);

    if (schemaRows == null) {
      this.columnMetadata = this.resultSource.getResultSet();
      // Without schema rows, the source supplies the columns. When it has none, the rows go into a
      // CachedResultSet2 with an affected-row count of -1.
      if (this.columnMetadata.isEmpty()) {
        CachedResultSet2 cache = new CachedResultSet2(this.connection, null, resultRows);
        cache.setAffectedRows(-1);
        return cache;
      }

      return result.executeQuery(this.columnMetadata, resultRows, this.table);
    }

    // Schema rows give the columns, resolved against the table's name.
    ColumnInfo[] columns = ColumnResolver.buildColumnInfos(this.connection, this.table.getName(), schemaRows);
    this.columnMetadata = new CachedColumns(columns);
    return result.executeParsed(this.query.getQuery(), this.columnMetadata, resultRows, this.table);
  }

  private void startBatch(List<ResultRow> rows) throws Exception {
    this.rows = rows;
    this.rowIndex = 0;
    if (this.a != null)
      try {
        this.a.close();
      }
      catch (Exception ex) {
      }
      finally {
        this.a = null;
      }
  }

  private List<ResultRow> readSchemaRows()
    throws Exception {
    // Stays null when the row at the cursor is not a schema row or the batch is used up;
    // openCurrentResult takes that as no schema.
    List schemaRows = null;
    while (this.rowIndex < this.rows.size()) {
      ResultRow row = this.rows.get(this.rowIndex);
      if (row.getAttribute("@isschema") == null) {
        break;
      }
      if (schemaRows == null) {
        schemaRows = new ArrayList();
      }
      // A row marked @start after at least one collected row begins another schema group, so
      // collection stops there. Example: rows S(@start), S, D, D, S(@start), D give two schema
      // rows and two data rows to the first result and the rest to the next.
      if ((row.getAttribute("@start") != null) && (schemaRows.size() > 0)) {
        break;
      }
      schemaRows.add(row);
      this.rowIndex += 1;
    }
    return schemaRows;
  }

  private List<ResultRow> readDataRows() throws Exception {
    List dataRows = new ArrayList();
    while (this.rowIndex < this.rows.size()) {
      ResultRow row = this.rows.get(this.rowIndex);
      // Stops at the next schema row; the list is empty when the cursor is already on one or at
      // the end.
      if (row.getAttribute("@isschema") != null) {
        break;
      }
      dataRows.add(row);
      this.rowIndex += 1;
    }
    return dataRows;
  }

  private static SqlTable resolveTable(SQLQuery query) throws Exception {
    SqlParser command = query.getQuery();
    // The table comes from a callable or exec statement, or else from the query's SpName setting.
    // An exception while reading or casting that setting falls back to a table named DUMMY.
    if (command.getCallable() != null) {
      return command.getCallable().getTable();
    }
    if (command.getExec() != null) {
      return command.getExec().getTable();
    }

    try
    {
      return (SqlTable)query.getSettings().get("SpName");
    } catch (Exception ex) {
    }
    return SqlTable.createBuilder("DUMMY").build();
  }
}
