/*
 * Binds the result type of a SUM aggregate from its first argument's dynamic column binding,
 * widening small integer types.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IFunctionArg;
import cdata.sql.MetaInfo;

import java.sql.Types;

class SumAggregateFunction extends AggregateFunction {
  public SumAggregateFunction() {
    super(sumName);
  }


  @Override
  protected IFunctionArg bindDynamicArg(IFunctionArg [] args) {
    ColumnInfo info = args[0].getDynamicBinding();

    if (info == null) {
      return null;
    }

    int dataType = info.getDataType();

    // widen small integer types
    switch (dataType) {
    // TINYINT becomes INTEGER, while INTEGER and SMALLINT become BIGINT. Every other type passes
    // through unchanged.
    case Types.TINYINT:
      dataType = Types.INTEGER;
      break;
    case Types.INTEGER:
    case Types.SMALLINT:
      dataType = Types.BIGINT;
      break;
    }

    // The result column is named after the function and keeps the input's column size.
    IFunctionArg newInfo = new FunctionColumnInfo(
      new MetaInfo(-1, "",  "", "", "", getName(), getName(), dataType, 0, info.getColumnSize(), 0, 0, false, false, false, true, true, false, false, null, null, null),
      null
    );

    return newInfo;    
  }
}
