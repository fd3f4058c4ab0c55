package cdata.sql;

/**
 * One WHEN action of a MERGE statement.
 */
public class SqlMergeOpSpec {
  private SqlMergeOpType mergeOpType;

  public SqlMergeOpSpec(SqlMergeOpType mergeOpType) {
    this.mergeOpType = mergeOpType;
  }

  public SqlMergeOpType getMergeOpType() {
    return this.mergeOpType;
  }
}
