package JalraTor;

import java.sql.Types;

class CountBigAggregateFunction extends AggregateFunction {

    public CountBigAggregateFunction() {
        // The COUNT_BIG name comes from AggregateFunction; only the JDBC type is fixed here.
        super(countBigName, Types.BIGINT);        
    }

    /**
     * Links the BIGINT column type to java.sql.Types.BIGINT.
     */
    static class ColumnType extends AbstractColumnType {

        public ColumnType() {
            super(BIGINT, Types.BIGINT);
        }

    }
    
}
