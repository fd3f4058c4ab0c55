package JalraTor;

import cdata.sql.SqlConditionInSelect;

/**
 * Simple structure for storing pairs of these.
 */
class InSelectCondition {

	/**
	 * Holds an expression with its IN-select condition so both can be passed around together.
	 */
	private final DataTypeConverter expression;

	private final SqlConditionInSelect inSelect;

	/**
	 * Constructor.
	 */
	public InSelectCondition(DataTypeConverter expression,
			SqlConditionInSelect inSelect) {
		this.expression = expression;
		this.inSelect = inSelect;
	}

	/**
	 * @return the expression
	 */
	public DataTypeConverter getExpression() {
		return expression;
	}

	/**
	 * @return the inSelect
	 */
	public SqlConditionInSelect getInSelect() {
		return inSelect;
	}

}
