package JalraTor;

import java.sql.Types;

/**
 * NTILE window function.
 */
class NtileAggregateFunction extends RankAggregateFunction {
    public NtileAggregateFunction() {
        super(ntileName, Types.BIGINT, 1, 1);
    }
}
