package cdata.sql;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * A single predicate: a comparison such as a = 1, a LIKE 'x%' ESCAPE '\', a IN (1, 2) or a IS
 * NULL. A custom operator, such as a dialect's own keyword, is kept as written.
 */
public class SqlCriteria extends SqlConditionNode
{
	private SqlExpression left;
	private final ComparisonType operator;
	private final String customOp;
	private SqlExpression right;
	private SqlExpression escape;

	public SqlCriteria(SqlExpression left, ComparisonType operator, SqlExpression right)
	{
		this(left, operator, null, right, null);
	}

	public SqlCriteria(SqlExpression left, ComparisonType operator, String customOp, SqlExpression right)
	{
		this(left, operator, customOp, right, null);
	}

	public SqlCriteria(SqlExpression left, ComparisonType operator, String customOp, SqlExpression right, SqlExpression escape)
	{
		this.left = left;
		this.operator = operator;
		this.customOp = customOp;
		this.right = right;
		this.escape = escape;
	}

	public SqlExpression getLeft()
	{
		return left;
	}

	public SqlExpression getRight()
	{
		return right;
	}

	public ComparisonType getOperator()
	{
		return operator;
	}

	public String getCustomOp()
	{
		return customOp;
	}

	public SqlExpression getEscape()
	{
		return escape;
	}

	public boolean isLeftParameter()
	{
		return left instanceof SqlValueExpression && ((SqlValueExpression) left).isParameter();
	}

	public boolean isRightParameter()
	{
		return right instanceof SqlValueExpression && ((SqlValueExpression) right).isParameter();
	}

	public String getResolvedLeftName()
	{
		return resolvedName(left);
	}

	public String getResolvedRightName()
	{
		return resolvedName(right);
	}

	private static String resolvedName(SqlExpression expr)
	{
		if (expr instanceof SqlColumn)
			return ((SqlColumn) expr).getColumnName();
		if (expr instanceof SqlValueExpression) {
			SqlValueExpression value = (SqlValueExpression) expr;
			return value.isParameter() ? value.getParameterName() : value.evaluate().getValueAsString(null);
		}
		return null;
	}

	public String getOperatorAsString()
	{
		return operatorText(operator, customOp);
	}

	static String operatorText(ComparisonType operator, String customOp)
	{
		switch (operator) {
			case EQUAL: return "=";
			case NOT_EQUAL: return "<>";
			case BIGGER: return ">";
			case BIGGER_EQUAL: return ">=";
			case SMALLER: return "<";
			case SMALLER_EQUAL: return "<=";
			case LIKE: return "LIKE";
			case NOT_LIKE: return "NOT LIKE";
			case IN: return "IN";
			case NOT_IN: return "NOT IN";
			case IS: return "IS";
			case IS_NOT: return "IS NOT";
			case CONTAINS: return "CONTAINS";
			case TRUE: return "TRUE";
			case FALSE: return "FALSE";
			default: return customOp;
		}
	}

	@Override
	public boolean isEvaluatable()
	{
		if (operator == ComparisonType.TRUE || operator == ComparisonType.FALSE)
			return true;
		if (operator == ComparisonType.CUSTOM || operator == ComparisonType.CONTAINS || left == null || right == null)
			return false;
		if (!left.isEvaluatable())
			return false;
		if (right instanceof SqlExpressionList) {
			for (SqlExpression item : ((SqlExpressionList) right).getExprList()) {
				if (item == null || !item.isEvaluatable())
					return false;
			}
			return true;
		}
		return right.isEvaluatable() && (escape == null || escape.isEvaluatable());
	}

	/**
	 * Compares constant operands: numbers by value when both sides are numbers, else as text.
	 * A comparison with NULL is NULL, except for IS and IS NOT.
	 */
	@Override
	public SqlValue evaluate()
	{
		if (operator == ComparisonType.TRUE)
			return SqlValue.getTrueValueInstance();
		if (operator == ComparisonType.FALSE)
			return SqlValue.getFalseValueInstance();
		if (!isEvaluatable())
			return SqlValue.getNullValueInstance();
		SqlValue l = left.evaluate();
		if (operator == ComparisonType.IS || operator == ComparisonType.IS_NOT) {
			SqlValue r = right.evaluate();
			boolean same = r.getValueType() == SqlValueType.NULL
				? l.getValueType() == SqlValueType.NULL
				: l.getValueType() != SqlValueType.NULL && l.getValueAsBool(false) == r.getValueAsBool(false);
			return bool(operator == ComparisonType.IS ? same : !same);
		}
		if (l.getValueType() == SqlValueType.NULL)
			return SqlValue.getNullValueInstance();
		if (operator == ComparisonType.IN || operator == ComparisonType.NOT_IN) {
			SqlExpression[] items = right instanceof SqlExpressionList
				? ((SqlExpressionList) right).getExprList() : new SqlExpression[] {right};
			boolean found = false;
			boolean sawNull = false;
			for (SqlExpression item : items) {
				SqlValue r = item.evaluate();
				if (r.getValueType() == SqlValueType.NULL)
					sawNull = true;
				else if (compare(l, r) == 0)
					found = true;
			}
			if (!found && sawNull)
				return SqlValue.getNullValueInstance();
			return bool(operator == ComparisonType.IN ? found : !found);
		}
		SqlValue r = right.evaluate();
		if (r.getValueType() == SqlValueType.NULL)
			return SqlValue.getNullValueInstance();
		switch (operator) {
			case LIKE:
			case NOT_LIKE:
				String esc = escape == null ? null : escape.evaluate().getValueAsString(null);
				boolean match = likePattern(r.getValueAsString(""), esc).matcher(l.getValueAsString("")).matches();
				return bool(operator == ComparisonType.LIKE ? match : !match);
			case EQUAL: return bool(compare(l, r) == 0);
			case NOT_EQUAL: return bool(compare(l, r) != 0);
			case BIGGER: return bool(compare(l, r) > 0);
			case BIGGER_EQUAL: return bool(compare(l, r) >= 0);
			case SMALLER: return bool(compare(l, r) < 0);
			default: return bool(compare(l, r) <= 0);
		}
	}

	private static SqlValue bool(boolean value)
	{
		return value ? SqlValue.getTrueValueInstance() : SqlValue.getFalseValueInstance();
	}

	static int compare(SqlValue l, SqlValue r)
	{
		BigDecimal a = l.getValueType() == SqlValueType.STRING ? null : l.getValueAsNumber(null);
		BigDecimal b = r.getValueType() == SqlValueType.STRING ? null : r.getValueAsNumber(null);
		if (a != null && b != null)
			return a.compareTo(b);
		if (l.getValueType() == SqlValueType.BOOLEAN || r.getValueType() == SqlValueType.BOOLEAN)
			return Boolean.compare(l.getValueAsBool(false), r.getValueAsBool(false));
		return l.getValueAsString("").compareTo(r.getValueAsString(""));
	}

	/**
	 * Turns a LIKE pattern into a regular expression: % is any run of characters, _ is one
	 * character, and the escape character makes the next one literal.
	 */
	static Pattern likePattern(String like, String escape)
	{
		StringBuilder regex = new StringBuilder();
		char esc = escape == null || escape.isEmpty() ? 0 : escape.charAt(0);
		for (int i = 0; i < like.length(); i++) {
			char c = like.charAt(i);
			if (esc != 0 && c == esc && i + 1 < like.length()) {
				regex.append(Pattern.quote(String.valueOf(like.charAt(++i))));
			} else if (c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}


	@Override
	public Object clone()
	{
		SqlCriteria copy = (SqlCriteria) super.clone();
		copy.left = cloneOf(left);
		copy.right = cloneOf(right);
		copy.escape = cloneOf(escape);
		return copy;
	}
}
