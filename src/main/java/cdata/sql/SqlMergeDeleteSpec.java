package cdata.sql;

/**
 * DELETE action of a MERGE.
 */
public class SqlMergeDeleteSpec extends SqlMergeOpSpec {
  public SqlMergeDeleteSpec() {
    super(SqlMergeOpType.MERGE_DELETE);
  }
}
