/*
 * Rewrites query statements so that wildcard column references are expanded, using the metadata
 * and the shared error list held by the SqlStatementValidator base.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class ExpandAsteriskNormalizer extends SqlStatementValidator
{
  public ExpandAsteriskNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.ExpandAsterisk, metadata, errors);
  }

  
  @Override
  protected void process(SqlStatement stmt) {
    // The cast to SqlQueryStatement holds only for statements that accepts lets through. Errors
    // from the expander and the rewriter go into the normalizer's own list.
    WildcardColumnExpander validator = new WildcardColumnExpander(null, this.errors, true);
    (new SelectRewriter(validator, this.errors))
        .visitChain((SqlQueryStatement)stmt, this.metadata);
  }

  
  @Override
  protected boolean accepts(SqlStatement stmt) {
    return isQuery(stmt);
  }
}
