package JalraTor;

import java.sql.Types;

/**
 * DENSE_RANK window function.
 */
class ExecModelFunction14 extends ExecModelFunction13 {
    public ExecModelFunction14() {
        super(denseRankName, Types.BIGINT, 0, 0);
    }
}
