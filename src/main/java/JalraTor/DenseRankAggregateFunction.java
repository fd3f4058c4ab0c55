package JalraTor;

import java.sql.Types;

/**
 * DENSE_RANK window function.
 */
class DenseRankAggregateFunction extends RankAggregateFunction {
    public DenseRankAggregateFunction() {
        super(denseRankName, Types.BIGINT, 0, 0);
    }
}
