package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class StatementProcessor
  extends SqlStatementValidator
{
  public StatementProcessor(NormalizationOptions paramNormalizationOptions, IDataMetadata paramIDataMetadata, List<Exception> paramList)
  {
    super(paramNormalizationOptions, paramIDataMetadata, paramList);
  }
  
  @Override
  protected void process(SqlStatement paramSqlStatement)
  {
    // Order matters: SelectRewriter hands work to the wildcard expander, which hands it to the
    // normalizer. All three add to the shared errors list.
    SqlNormalizer localSqlNormalizer = new SqlNormalizer(null, this.errors);
    WildcardColumnExpander localWildcardColumnExpander = new WildcardColumnExpander(localSqlNormalizer, this.errors);
    SelectRewriter localSelectRewriter = new SelectRewriter(localWildcardColumnExpander, this.errors);
    // The cast relies on accepts having let only queries through.
    localSelectRewriter.visitChain((SqlQueryStatement)paramSqlStatement, this.metadata);
  }
  
  @Override
  protected boolean accepts(SqlStatement paramSqlStatement)
  {
    return isQuery(paramSqlStatement);
  }
}
