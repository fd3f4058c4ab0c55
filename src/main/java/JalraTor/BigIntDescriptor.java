package JalraTor;

import java.sql.Types;

class BigIntDescriptor extends AggregateFunction {

  public BigIntDescriptor() {
      // typeName is passed through as inherited; only the JDBC type code is fixed as BIGINT.
      super(typeName, Types.BIGINT);
  }
}
