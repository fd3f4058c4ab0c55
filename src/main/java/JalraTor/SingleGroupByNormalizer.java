/*
 * Validator that acts only on query statements whose GROUP BY holds exactly one item, running a
 * GroupByCleaner over the statement chain with the shared metadata and error list.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class SingleGroupByNormalizer extends SqlStatementValidator {

  public SingleGroupByNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.EmptyGroupBy, metadata, errors);
  }

  @Override
  protected void process(SqlStatement query) {
    new GroupByCleaner(null, errors).visitChain(query, metadata);
  }

  @Override
  protected boolean accepts(SqlStatement query) {
    return isQuery(query)
        && (((SqlQueryStatement) query).getGroupBy() != null)
        && (((SqlQueryStatement) query).getGroupBy().size() == 1);
  }
}
