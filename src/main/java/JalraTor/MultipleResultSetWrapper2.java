/*
 * Extends ResultSetWrapper with multiple-result calls that pass through to the inherited field a
 * when it implements IMultipleResultSet. Otherwise nextResult and isSPResult both answer false, so
 * a caller looping on nextResult stops after the first result.
 */
package JalraTor;

import cdata.sql.IMultipleResultSet;
import cdata.sql.IResultSet;

class MultipleResultSetWrapper2
  extends ResultSetWrapper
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
    if ((this.a instanceof IMultipleResultSet)) {
      return ((IMultipleResultSet)this.a).nextResult();
    }
    return false;
  }
  
  @Override
  public boolean isSPResult()
  {
    if ((this.a instanceof IMultipleResultSet)) {
      return ((IMultipleResultSet)this.a).isSPResult();
    }
    return false;
  }
}
