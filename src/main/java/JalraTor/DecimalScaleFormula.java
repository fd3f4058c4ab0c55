/*
 * Derives a scale value for each metadata row: evaluate reads the row's DataType and NumericScale
 * columns, giving 0 for integer types and the parsed NumericScale for numeric, decimal, float and
 * double types, or null otherwise; getResultDataType builds the formula's column type once and
 * caches it.
 */
package JalraTor;

import cdata.sql.FormulaBase;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;

import java.sql.Types;

class DecimalScaleFormula
		extends FormulaBase
{
	private ResultDataType resultDataType;

	@Override
	public Object evaluate(FormulaEvaluationContext context, IResultSet data) throws Exception {
		int dataType = -1;
		int defaultScale = -1;
		CachedColumns list = new CachedColumns(data.getMetadata());
		int index = list.indexOf("DataType", null);
		if (index > -1)
			dataType = ((Integer)data.getValue(index, Types.INTEGER)).intValue();
		index = list.indexOf("NumericScale", null);
		if (index > -1)
			defaultScale = StringUtils3.parseInt((String)data.getValue(index, Types.VARCHAR), -1);
		// If NumericScale is absent, defaultScale stays -1, yet the switch still runs when the
		// connection supports negative precision/scale, so a DECIMAL row then yields -1.
		if ((defaultScale > -1) || (isNegativePrecisionScaleSupported(context.getConnection()))) {
			switch (dataType)
			{
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
			case Types.BIGINT:
				return Integer.valueOf(0);
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.DOUBLE:
				return Integer.valueOf(defaultScale);
			}
		}
		return null;
	}

	@Override
	public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
		// Built on the first call and reused afterwards.
		if (this.resultDataType == null) {
			int[] sizes = TypeNames.computeColumnSizesWithScale(context.getConnection(), 4, null, null, null, false);
			this.resultDataType = new ResultDataType(4, sizes[0], sizes[1], sizes[2]);
		}
		return this.resultDataType;
	}
}
