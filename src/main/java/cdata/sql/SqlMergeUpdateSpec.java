/*
 * Holds the SET assignments of a WHEN MATCHED THEN UPDATE clause as columns that carry their value
 * expressions, under the MERGE_UPDATE tag.
 */
package cdata.sql;

public class SqlMergeUpdateSpec extends SqlMergeOpSpec {
  private SqlCollection<SqlColumn> updateColumns;

  public SqlMergeUpdateSpec(SqlCollection<SqlColumn> updateColumns) {
    super(SqlMergeOpType.MERGE_UPDATE);
    this.updateColumns = updateColumns;
  }

  public SqlCollection<SqlColumn> getUpdateColumns() {
    return this.updateColumns;
  }
}
