package JalraTor;

import java.sql.Types;

/**
 * PERCENT_RANK window function.
 */
class ExecModelFunction17 extends RankAggregateFunction {
    public ExecModelFunction17() {
        super(percentRankName, Types.DOUBLE, 0, 0);
    }
}
