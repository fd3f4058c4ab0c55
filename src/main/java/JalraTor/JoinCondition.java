package JalraTor;

import cdata.sql.SqlJoin;

/**
 * A condition node built from the ON clause of a join, which it keeps.
 */
public interface JoinCondition extends ExprNode {

	SqlJoin getJoin();
}
