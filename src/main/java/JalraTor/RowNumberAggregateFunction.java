package JalraTor;

import java.sql.Types;

/**
 * ROW_NUMBER window function.
 */
class RowNumberAggregateFunction extends RankAggregateFunction {
    public RowNumberAggregateFunction() {
        super(rowNumberName, Types.BIGINT, 0, 0);
    }
}
