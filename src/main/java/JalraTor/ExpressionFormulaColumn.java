/*
 * Formula column for an EXPR function that works out its result type once and converts each
 * evaluated value to that type. Column metadata wins when present. Otherwise the type comes from
 * the operator and operand types of a three-argument form, or from the sole argument when there is
 * only one.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IDataConnection;
import cdata.sql.IFormula;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlOperationType;

import java.sql.Types;
import java.util.List;

final class ExpressionFormulaColumn extends FunctionFormula {

	/**
	 * Cached result type; it is null until the first getResultDataType call and is reused for
	 * every row after that.
	 */
	private ResultDataType resultType3;

	public ExpressionFormulaColumn(SqlFormulaColumn column,
			List<IFormula> arguments) {
		super(column, "EXPR", arguments);
	}

	@Override
	public ResultDataType getResultDataType(FormulaEvaluationContext context)
			throws Exception {
		if (resultType3 == null) {
			IDataConnection dc = context.getConnection();
			// -99 stays as the type when there is no metadata and the argument count is neither 1
			// nor 3.
			int type = -99;
			Integer size = null, prec = null, scale = null;

			ColumnInfo info2 = context.getMetadata(column);
			if (info2 != null) {
				type = info2.getDataType();
				size = info2.getColumnSize();
				prec = info2.getPrecision();
				scale = info2.getScale();
			} else {
				int args = this.getArgumentCount();
				if (args == 3) {
					String op = (String)this.getArgument(0).evaluate(context, null);
					// Argument 0 holds the operator text; a concatenation always yields a string
					// type, whatever the operand types are.
					if (ExpressionFunction.parseOperator(op) == SqlOperationType.CONCAT) {
						type = Types.VARCHAR;
					} else {
						ResultDataType a1 = this.getArgument(1)
								.getResultDataType(context);
						ResultDataType a2 = this.getArgument(2)
								.getResultDataType(context);
						// For any other operator, the result type is looked up from the pair of
						// operand types.
						type = StateTransitionTable.lookup(a1.DataType,
								a2.DataType);
						if (TypeNames.isIntegralType(type)
								|| TypeNames.isDecimalType(type)) {
							// these are only needed for numeric types
							boolean a1IsNumeric = TypeNames
									.isIntegralType(a1.DataType)
									|| TypeNames.isDecimalType(a1.DataType);
							boolean a2IsNumeric = TypeNames
									.isIntegralType(a2.DataType)
									|| TypeNames.isDecimalType(a2.DataType);

							// Example: operands with precision 10 scale 2 and precision 5 scale 4
							// give precision 10 and scale 4.
							if (a1IsNumeric && a2IsNumeric) {
								prec = a1.Precision > a2.Precision ? a1.Precision
										: a2.Precision;
								scale = a1.Scale > a2.Scale ? a1.Scale
										: a2.Scale;
							} else if (a1IsNumeric) {
								prec = a1.Precision;
								scale = a1.Scale;
							} else {
								prec = a2.Precision;
								scale = a2.Scale;
							}

							if (dc instanceof ConnectionContext) {
								ConnectionContext cctx = (ConnectionContext) dc;
								DataTypeResolver dtr2 = cctx.getDataTypeResolver();
								int base_prec = dtr2.getPrecision(type);
								int base_scale = dtr2.getScale(type);

								// The resolver's default precision and scale for the type act as
								// floors, so a precision of 10 with a default of 18 becomes 18.
								prec = prec > base_prec ? prec : base_prec;
								// in case somehow base_scale is larger than
								// selected one
								scale = scale > base_scale ? scale : base_scale;
							}
						}
					}
				} else if (args == 1) {
					// a single argument gives its own type
					ResultDataType arg1 = this.getArgument(0)
							.getResultDataType(context);
					type = arg1.DataType;
				}
			}

			if (dc instanceof ConnectionContext) {
				resultType3 = ((ConnectionContext) dc).getDataTypeResolver()
						.createTypeFromObjects(type, size, prec, scale);
			} else {
				// Without a ConnectionContext, only the type is passed on; size, precision and
				// scale are computed from it, not taken from the values found above.
				int[] metadata = TypeNames.computeColumnSizesWithScale(context.getConnection(), type, 
						null,null,null,false);
				resultType3 = new cdata.sql.ResultDataType(type, metadata[0], metadata[1], metadata[2]);
			}
		}
		return resultType3;
	}

	@Override
	public Object evaluate(FormulaEvaluationContext context, IResultSet row)
			throws Exception {
		Object value = super.evaluate(context, row);

		ResultDataType rdt = getResultDataType(context);

		// The raw value is converted to the cached type and scale, so each row of this column goes
		// to the same target type.
		return context.getConverter().getValueAsObject(value, rdt.DataType,
				rdt.Scale, null);
	}

}
