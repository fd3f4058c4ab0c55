/*
 * Validator that accepts only SqlQueryStatement instances. It processes each one by running a
 * DummyTableRewriter over the statement chain, passing along the validator's errors list.
 */
package JalraTor;

import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class DummyTableFilter extends SqlStatementValidator
  {
  public DummyTableFilter(List<Exception> errors)
    {
    super(NormalizationOptions.DummyTable, null, errors);
    }

  @Override
  protected void process(SqlStatement statement)
    {
    new DummyTableRewriter(null, errors).visitChain(statement, null);
    }

  @Override
  protected boolean accepts(SqlStatement statement)
    {
    return statement instanceof SqlQueryStatement;
    }
  }
