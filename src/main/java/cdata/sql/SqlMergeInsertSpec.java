package cdata.sql;

/**
 * INSERT action of a MERGE; each column carries its inserted value expression.
 */
public class SqlMergeInsertSpec extends SqlMergeOpSpec {
  private SqlCollection<SqlColumn> insertColumns;

  public SqlMergeInsertSpec(SqlCollection<SqlColumn> insertColumns) {
    super(SqlMergeOpType.MERGE_INSERT);
    this.insertColumns = insertColumns;
  }

  public SqlCollection<SqlColumn> getInsertColumns() {
    return this.insertColumns;
  }
}
