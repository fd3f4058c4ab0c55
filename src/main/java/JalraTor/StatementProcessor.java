/*
 * Applies a query-rewriting chain to statements the validator accepts. accepts lets through only
 * what isQuery approves, and process builds a fresh SqlNormalizer, WildcardColumnExpander and
 * SelectRewriter chain sharing the inherited error list, then runs it with the inherited metadata.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class StatementProcessor
  extends SqlStatementValidator
{
  public StatementProcessor(NormalizationOptions normalizationOptions, IDataMetadata dataMetadata, List<Exception> errorList)
  {
    super(normalizationOptions, dataMetadata, errorList);
  }
  
  @Override
  protected void process(SqlStatement statement)
  {
    SqlNormalizer normalizer = new SqlNormalizer(null, this.errors);
    WildcardColumnExpander wildcardExpander = new WildcardColumnExpander(normalizer, this.errors);
    SelectRewriter selectRewriter = new SelectRewriter(wildcardExpander, this.errors);
    // The cast throws ClassCastException for any statement that is not a SqlQueryStatement.
    selectRewriter.visitChain((SqlQueryStatement)statement, this.metadata);
  }
  
  @Override
  protected boolean accepts(SqlStatement statement)
  {
    return isQuery(statement);
  }
}
