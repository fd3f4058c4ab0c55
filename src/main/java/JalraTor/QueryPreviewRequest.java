package JalraTor;

import java.util.ArrayList;
import java.util.List;

/**
 * A query that the data model panel wants previewed with at most maxRows rows; the dialog answers
 * with the columns and rows, or the error.
 */
class QueryPreviewRequest {

  private final String query;
  private final int maxRows;

  private String error;
  private List<DataRow> rows = new ArrayList<DataRow>();
  private List<ColumnRow> columns = new ArrayList<ColumnRow>();

  public QueryPreviewRequest(String query, int maxRows) {
    this.query = query;
    this.maxRows = maxRows;
  }

  public String getQuery() {
    return query;
  }

  public int getMaxRows() {
    return maxRows;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public List<DataRow> getRows() {
    return rows;
  }

  public void setRows(List<DataRow> rows) {
    this.rows = rows;
  }

  public List<ColumnRow> getColumns() {
    return columns;
  }

  public void setColumns(List<ColumnRow> columns) {
    this.columns = columns;
  }
}
