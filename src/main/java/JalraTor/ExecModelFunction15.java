package JalraTor;

import java.sql.Types;

/**
 * ROW_NUMBER window function.
 */
class ExecModelFunction15 extends ExecModelFunction13 {
    public ExecModelFunction15() {
        super(rowNumberName, Types.BIGINT, 0, 0);
    }
}
