package JalraTor;

import java.sql.Types;

/**
 * PERCENT_RANK window function.
 */
class PercentRankAggregateFunction extends RankAggregateFunction {
    public PercentRankAggregateFunction() {
        super(percentRankName, Types.DOUBLE, 0, 0);
    }
}
