package JalraTor;

import java.sql.Types;

class BigIntDescriptor extends AggregateFunction {

  public BigIntDescriptor() {
      // The COUNT_BIG name comes from AggregateFunction; only the JDBC type code is fixed as BIGINT.
      super(countBigName, Types.BIGINT);
  }
}
