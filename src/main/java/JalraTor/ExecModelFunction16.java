package JalraTor;

import java.sql.Types;

/**
 * NTILE window function.
 */
class ExecModelFunction16 extends ExecModelFunction13 {
    public ExecModelFunction16() {
        super(ntileName, Types.BIGINT, 1, 1);
    }
}
