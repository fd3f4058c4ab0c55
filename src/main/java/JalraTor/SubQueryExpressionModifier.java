package JalraTor;

import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlModifier;

/**
 * Replaces one IN (SELECT ...) condition of a statement with a criteria that lists the values the
 * sub-query gave, so that the statement can be executed again without the sub-query.
 */
class SubQueryExpressionModifier extends SqlModifier {

	private final SqlConditionInSelect inSelect;
	private final SqlCriteria replacement;

	public SubQueryExpressionModifier(SqlConditionInSelect inSelect, SqlCriteria replacement) {
		this.inSelect = inSelect;
		this.replacement = replacement;
	}

	/**
	 * Only the very condition object that the modifier was made for is replaced.
	 */
	@Override
	protected SqlConditionNode modifyCondition(SqlConditionNode node) throws Exception {
		if (node == this.inSelect) {
			return this.replacement;
		}
		return super.modifyCondition(node);
	}
}
