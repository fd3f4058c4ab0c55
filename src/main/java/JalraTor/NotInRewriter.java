/*
 * Validator run under the ReplaceCaseWithNotIn option that applies CaseInRewriter to each
 * statement isQuery accepts, adding any exception to the shared error list instead of throwing it.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;

import java.util.List;

final class NotInRewriter extends SqlStatementValidator {
  public NotInRewriter(IDataMetadata metadata, List<Exception> list) {
    super(NormalizationOptions.ReplaceCaseWithNotIn, metadata, list);
  }

  @Override
  protected void process(SqlStatement s) {
    SqlParser f = new SqlParser(s);
    try {
      CaseInRewriter mod = new CaseInRewriter();
      mod.modify(f);
    } catch (Exception ex) {
      errors.add(ex);
    }
  }

  @Override
  protected boolean accepts(SqlStatement statement) {
    return isQuery(statement);
  }
}
