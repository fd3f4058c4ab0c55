package JalraTor;

import java.sql.Types;

/**
 * ROW_NUMBER window function.
 */
class ExecModelFunction15 extends RankAggregateFunction {
    public ExecModelFunction15() {
        super(rowNumberName, Types.BIGINT, 0, 0);
    }
}
