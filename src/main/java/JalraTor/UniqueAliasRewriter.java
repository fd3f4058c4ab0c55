/*
 * Normalization pass registered under UniqueAlias: for each statement it accepts, which is any
 * query, it runs a DuplicateAliasRenamer over the statement chain with the shared metadata,
 * collecting problems in the inherited errors list.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class UniqueAliasRewriter extends SqlStatementValidator {
  public UniqueAliasRewriter(IDataMetadata metaData, List<Exception> warnings) {
    super(NormalizationOptions.UniqueAlias, metaData, warnings);
  }

  @Override
  protected void process(SqlStatement stmt) {
    final DuplicateAliasRenamer renamer = new DuplicateAliasRenamer(null, errors);
    renamer.visitChain(stmt, metadata);
  }

  @Override
  protected boolean accepts(SqlStatement stmt) {
    return isQuery(stmt);
  }
}
