package JalraTor;

import java.sql.Types;

import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IFunctionArg;
import cdata.sql.MetaInfo;
import cdata.sql.ResultDataType;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueType;

/**
 * Function class for database function EXPR.
 * Provides support for predicting the result type for dynamic & static columns
 * and evaluating embedded expressions.
 */
public class ExpressionFunction extends BaseFunction
{
	/** Name of the function. */
	public static final String FUNCTION_NAME = "EXPR";
	/** Flag indicating if the function is evaluated on the server. */
	private boolean serverSide;

	/**
	 * Default constructor.
	 * Creates an instance of the function.
	 */
	public ExpressionFunction() {
		this(false);
	}

	/**
	 * Standard constructor.
	 * Creates an instance of the function.
	 * 
	 * @param serverSide Flag for if evaluation is deferred to the server.
	 */
	public ExpressionFunction(boolean serverSide) {
		// -99 leaves the result type open; prepare works it out. Arity is 1 to 3 arguments.
		super(FUNCTION_NAME, -99, 1, 3);
		
		this.serverSide = serverSide;
	}

	/**
	 * Returns if the evaluation is on the server.
	 * Method is used by parser to divide execution workload.
	 * 
	 * @return The flag.
	 */
	@Override
	public boolean isServerSideFunction() {
		return serverSide;
	}

	/**
	 * Parse an operator string to an operation.
	 * 
	 * @param op The operator string to convert.
	 * @return An operation describing the same operation as the operator string.
	 * @throws Exception if an invalid or unsupported operator string was passed.
	 */
	public static SqlOperationType parseOperator(String op) throws Exception {
		// Maps a single operator token to its operation; anything else, including an empty string,
		// raises a syntax error.
		SqlOperationType type;
		
		if (op.equals("||")) type = SqlOperationType.CONCAT;
		else if (op.equals("+")) type = SqlOperationType.PLUS;
		else if (op.equals("-")) type = SqlOperationType.MINUS;
		else if (op.equals("*")) type = SqlOperationType.MULTIPLY;
		else if (op.equals("/")) type = SqlOperationType.DIVIDE;
		else if (op.equals("%")) type = SqlOperationType.MODULUS;
		else if (op.equals("&")) type = SqlOperationType.BitwiseAND;
		else throw ErrorFactory4.createError(
				"Function",
				ErrorFactory4.formatMessage("Invalid expression syntax {0}.", new Object[] {op}),
				new Object[0]
			);

		return type;
	}

    /**
	 * Indicates if function is deterministic.
	 * 
	 * @return The flag.
	 */
	@Override
	public boolean isDeterministic() {
		return true;
	}

	/**
	 * Evaluates this function for the given arguments.
	 * 
	 * @param context The evaluation context.
	 * @param args The arguments to evaluate.
	 * @return The evaluated result.
	 */
	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
		checkArgCount(args);

		Object retval = null;
		// Three arguments mean operator, left, right; a null operator becomes "" and so fails
		// parsing.
		if (args.length == 3) {
			SqlOperationType type = parseOperator((args[0] != null) ? args[0] + "" : "");

			SqlValue v1, v2;

			// Null-like arguments become typed SQL NULLs so the operation can apply its own null
			// rules.
			if (isNullValue(args[1])) {
				v1 = new SqlValue(SqlValueType.NULL, null); 
			} else {
				v1 = SqlUtilities.getSqlValueFromObject(args[1]);
			}
			if (isNullValue(args[2])) {
				v2 = new SqlValue(SqlValueType.NULL, null); 
			} else {
				v2 = SqlUtilities.getSqlValueFromObject(args[2]);
			}

			SqlValue result = SqlOperationExpression.evaluate(type,v1,v2);

			// A NULL result is returned as Java null rather than a wrapped value.
			if (result.getValueType() == SqlValueType.NULL) {
				retval = null; 
			} else {
				retval = result.getOriginalValue();
			}

		} else {
			if (args[0] instanceof String) {
				String expr = (String) args[0];
				// Plain text is returned as is; only other strings are parsed as an expression.
				if (StringUtils3.isPlainText(expr)) {
					retval = expr;
				} else {
					try {
						Expression e = Expression.parse(expr);
						retval = e.evaluate(null);
					} catch (EvaluationException ex) {
						String msg = "";
						// The message points at the error: for position 4 it shows the quoted text
						// then three spaces and a caret.
						if (ex.getPosition() > 0) {
							msg += StringUtils3.QUOTE + expr + StringUtils3.QUOTE;
							for (int i=0; i<ex.getPosition()-1; i++) {
								msg += " ";
							}
							msg += "^";
						}

						throw ErrorFactory4.createError(
							"Function",
							ErrorFactory4.formatMessage(
								"Invalid expression syntax {0}.",
								new Object[] {msg}
							),
							new Object[0]
						);
					}
				}
			} else {
				// A non-string single argument is returned unchanged.
				retval = args[0];
			}
		}

		ResultDataType resultType = context.getFunctionResultDataType();
		// When the caller fixed a result type, the value is converted to it with its scale.
		if (resultType != null) {
			retval = DataTypeConverter.getValueAsObject(
				retval,
				resultType.DataType,
				resultType.Scale,
				null
			);
		}

		return retval;
	}

	/**
	 * Pre-evaluates this function into a column of the specified type.
	 * 
	 * @param args The arguments to pre-evaluate.
	 * @return The evaluated function as a column reference.
	 * @throws ConnectorException if the operator is invalid.
	 */
	@Override
	public IFunctionArg prepare(IFunctionArg[] args) throws Exception
	{
		int type = -99;

		// The type can be predicted only when the operator is a static literal; otherwise it stays
		// -99.
		if ((args.length == 3) && (args[0].getStaticBinding() != null)) {
			SqlOperationType operation;
			try {
				operation = parseOperator(args[0].getStaticBinding().getValueAsString(null));
			} catch (Exception e) {
				throw new ConnectorException("", StringUtils3.toText(e));
			}

			if (operation == SqlOperationType.CONCAT) {
				// If the operator is a concat, then we definitly return a string.
				type = Types.VARCHAR;
			} else if (operation == SqlOperationType.PLUS) {
				// If the operator can be the plus operator, then its only a string
				// if one of the two other arguments is a string.
				// Otherwise its a double.
				if (
					((args[1].getStaticBinding() != null) && (args[1].getStaticBinding().getDataType() == Types.VARCHAR)) ||
					((args[2].getStaticBinding() != null) && (args[2].getStaticBinding().getDataType() == Types.VARCHAR))
				) {
					type = Types.VARCHAR;
				} else if ((args[1].getDynamicBinding() != null) && (args[1].getDynamicBinding().getDataType() == Types.VARCHAR)) {
					type = Types.VARCHAR;
				} else if ((args[2].getDynamicBinding() != null) && (args[2].getDynamicBinding().getDataType() == Types.VARCHAR)) {
					type = Types.VARCHAR;
				} else {
					type = Types.DOUBLE;
				}
			} else {
				// It really is a double.
				type = Types.DOUBLE;
			}

		} else if ((args.length == 1) && (args[0].getDynamicBinding() != null)) {
			// Take the data type of the first argument, after all only one is passed.
			type = args[0].getDynamicBinding().getDataType();
		}

		MetaInfo column = new MetaInfo(
			-1, "", "", "", "",
			getName(), getName(),
			type, 0, 0, 0, 0,
			false, false, false, true, true, false, false, null, null, null
		);

		return new FunctionColumnInfo(column, null);
	}
}
