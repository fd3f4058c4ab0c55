package JalraTor;

import java.sql.Types;

class BigIntTypeInfo extends AggregateFunction {

    public BigIntTypeInfo() {
        // typeName comes from an inherited member; only the JDBC type is fixed here.
        super(typeName, Types.BIGINT);        
    }
    
}
