package cdata.sql;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * A binary arithmetic, concatenation or bitwise operation such as a + b.
 */
public class SqlOperationExpression extends SqlExpression
{
	private final SqlOperationType operator;
	private SqlExpression left;
	private SqlExpression right;

	public SqlOperationExpression(SqlOperationType operator, SqlExpression left, SqlExpression right)
	{
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	public SqlOperationType getOperator()
	{
		return operator;
	}

	public SqlExpression getLeft()
	{
		return left;
	}

	public SqlExpression getRight()
	{
		return right;
	}

	public String getOperatorAsString()
	{
		return operatorText(operator);
	}

	static String operatorText(SqlOperationType operator)
	{
		switch (operator) {
			case PLUS: return "+";
			case MINUS: return "-";
			case MULTIPLY: return "*";
			case DIVIDE: return "/";
			case MODULUS: return "%";
			case CONCAT: return "||";
			case BitwiseAND: return "&";
			case BitwiseOR: return "|";
			default: return "^";
		}
	}

	@Override
	public boolean isEvaluatable()
	{
		return left != null && right != null && left.isEvaluatable() && right.isEvaluatable();
	}

	/**
	 * Works the operation out on two constant operands. NULL in either operand gives NULL; a
	 * concatenation, or a + b on two strings, joins the text.
	 */
	@Override
	public SqlValue evaluate()
	{
		if (!isEvaluatable())
			return SqlValue.getNullValueInstance();
		return evaluate(operator, left.evaluate(), right.evaluate());
	}

	/**
	 * Works an operation out on two values, by the rules of evaluate().
	 */
	public static SqlValue evaluate(SqlOperationType operator, SqlValue l, SqlValue r)
	{
		if (l.getValueType() == SqlValueType.NULL || r.getValueType() == SqlValueType.NULL)
			return SqlValue.getNullValueInstance();
		if (operator == SqlOperationType.CONCAT || (operator == SqlOperationType.PLUS
				&& l.getValueType() == SqlValueType.STRING && r.getValueType() == SqlValueType.STRING)) {
			return new SqlValue(SqlValueType.STRING, l.getValueAsString("") + r.getValueAsString(""));
		}
		BigDecimal a = l.getValueAsNumber(null);
		BigDecimal b = r.getValueAsNumber(null);
		if (a == null || b == null)
			return SqlValue.getNullValueInstance();
		BigDecimal result;
		switch (operator) {
			case PLUS: result = a.add(b); break;
			case MINUS: result = a.subtract(b); break;
			case MULTIPLY: result = a.multiply(b); break;
			case DIVIDE:
				if (b.signum() == 0)
					return SqlValue.getNullValueInstance();
				result = a.divide(b, MathContext.DECIMAL64);
				break;
			case MODULUS:
				if (b.signum() == 0)
					return SqlValue.getNullValueInstance();
				result = a.remainder(b);
				break;
			case BitwiseAND: result = BigDecimal.valueOf(a.longValue() & b.longValue()); break;
			case BitwiseOR: result = BigDecimal.valueOf(a.longValue() | b.longValue()); break;
			default: result = BigDecimal.valueOf(a.longValue() ^ b.longValue()); break;
		}
		return new SqlValue(SqlValueType.NUMBER, result.stripTrailingZeros().toPlainString());
	}

	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception
	{
		if (left != null)
			left.accept(visitor);
		if (right != null)
			right.accept(visitor);
	}

	@Override
	public Object clone()
	{
		SqlOperationExpression copy = (SqlOperationExpression) super.clone();
		copy.left = cloneOf(left);
		copy.right = cloneOf(right);
		return copy;
	}
}
