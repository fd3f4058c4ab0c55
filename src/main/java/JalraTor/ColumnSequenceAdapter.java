/*
 * Supplies the accumulator for one aggregate parameter, making a fresh ResettableCursor when the
 * value list has no item at that index.
 */
package JalraTor;

import cdata.sql.ColumnInfo;

public class ColumnSequenceAdapter extends AggregateFunction3
  {

  public ColumnSequenceAdapter(AggregateFormulaColumn col, ColumnInfo info, ExecutionContext con)
    {
    super(col, info, con, true);
    }

  @Override
  protected ResettableCounter getAccumulator(ValueList ectx, int parameterIndex, boolean isEmptyInput)
    {
    return (ectx.size() <= parameterIndex) ? new ResettableCursor() : (ResettableCounter)ectx.getItem(parameterIndex);
    }
  }
