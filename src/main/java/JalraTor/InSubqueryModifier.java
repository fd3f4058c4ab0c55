package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlModifier;

/** Rewrites "= ANY" subqueries as IN and "<> ALL" subqueries as NOT IN. */
public class InSubqueryModifier extends SqlModifier {

  /** Initializes a new instance of the InSubqueryModifier class. */
  public InSubqueryModifier() {
  }

  @Override
  protected SqlConditionNode modifyCondition(SqlConditionNode condition)
    throws Exception {
    // Other condition types, and other operator/ALL combinations, go to the base modifier without
    // change.
    if (condition instanceof SqlConditionInSelect) {
      SqlConditionInSelect ins = (SqlConditionInSelect)condition;
      // x = ANY (subquery) matches the same rows as x IN (subquery).
      if ((ins.getOperator() == ComparisonType.EQUAL) && !ins.isAll()) {
        return new SqlConditionInSelect(ins.getLeft(), ins.getRightQuery(),
          false, ComparisonType.IN);
      }
      else if ((ins.getOperator() == ComparisonType.NOT_EQUAL) &&
        ins.isAll()) {
        // x <> ALL (subquery) is rewritten as NOT (x IN subquery).
        return new SqlConditionNot(new SqlConditionInSelect(ins.getLeft(),
            ins.getRightQuery(), false, ComparisonType.IN));
      }
    }
    return super.modifyCondition(condition);
  }
}
