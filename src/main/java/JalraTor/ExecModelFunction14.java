package JalraTor;

import java.sql.Types;

/**
 * DENSE_RANK window function.
 */
class ExecModelFunction14 extends RankAggregateFunction {
    public ExecModelFunction14() {
        super(denseRankName, Types.BIGINT, 0, 0);
    }
}
