/*
 * Normalization pass registered under AppendNestedQueryTableName: for a statement it accepts, it
 * runs a SqlColumnQualifier over the statement chain against the metadata, collecting problems in
 * the inherited errors list.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class NestedQueryRewriter extends SqlStatementValidator {
  public NestedQueryRewriter(IDataMetadata metaData, List<Exception> warnings) {
    super(NormalizationOptions.AppendNestedQueryTableName, metaData, warnings);
  }

  @Override
  protected void process(SqlStatement stmt) {
    final SqlColumnQualifier qualifier = new SqlColumnQualifier(null, errors);
    qualifier.visitChain(stmt, metadata);
  }

  @Override
  protected boolean accepts(SqlStatement stmt) {
    // Skips non-queries and any SELECT whose table is a source table and which lists exactly one
    // table; every other query is accepted.
    if (!isQuery(stmt) ||
      (stmt instanceof SqlSelectStatement &&
      ((SqlQueryStatement)stmt).getTable().isSourceTable() &&
      ((SqlSelectStatement)stmt).getTables().size() == 1)) {
      return false;
    }

    return true;
  }
}
