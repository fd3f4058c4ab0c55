package JalraTor;

import java.sql.Types;

/**
 * NTILE window function.
 */
class ExecModelFunction16 extends RankAggregateFunction {
    public ExecModelFunction16() {
        super(ntileName, Types.BIGINT, 1, 1);
    }
}
