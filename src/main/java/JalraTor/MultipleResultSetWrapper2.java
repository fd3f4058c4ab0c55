package JalraTor;

import cdata.sql.IMultipleResultSet;
import cdata.sql.IResultSet;

/**
 * Exposes multiple-result navigation when the wrapped result set supports it and reports a single
 * result otherwise.
 */
class MultipleResultSetWrapper2
  extends TelemetryResultSet
  implements IMultipleResultSet
{
  protected MultipleResultSetWrapper2(ExtendedDataConnection connection, IResultSet resultSet, UsageReporter usageReporter)
  {
    super(connection, resultSet, usageReporter);
  }
  
  @Override
  public boolean nextResult()
    throws Exception
  {
    if ((this.resultSet instanceof IMultipleResultSet)) {
      return ((IMultipleResultSet)this.resultSet).nextResult();
    }
    // A plain result set has no further results.
    return false;
  }
  
  @Override
  public boolean isSPResult()
  {
    if ((this.resultSet instanceof IMultipleResultSet)) {
      return ((IMultipleResultSet)this.resultSet).isSPResult();
    }
    return false;
  }
}
