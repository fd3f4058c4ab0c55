/*
 * Wraps one SqlValue as a formula whose result never depends on the row. getResultDataType works
 * out the result type once and caches it. It uses the value's own result type when that is set;
 * otherwise it derives column sizes from the SQL data type, with precision and scale read from
 * decimal values. evaluate calls getResultDataType on every call, so the first call fixes the type
 * for the life of the instance.
 */
package JalraTor;

import cdata.sql.FormulaBase;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.IValueConverter;
import cdata.sql.ResultDataType;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueType;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Formula that evaluates to a constant SQL value.
 */
final class ConstantFormula 
		extends FormulaBase 
{
	public static final ConstantFormula TRUE_VALUE = new ConstantFormula(SqlValue.getTrueValueInstance());
	
	private final SqlValue value;
	/**
	 * Filled by the first getResultDataType call and never reset, so a later context cannot change
	 * it.
	 */
	private ResultDataType resultType;
	/**
	 * Created on the first NUMBER evaluation and reused by later ones.
	 */
	private IValueConverter converter;

	public ConstantFormula(SqlValue value)
	{
		this.value = value;
	}
	
	@Override
	public Object evaluate(FormulaEvaluationContext context, IResultSet row) throws Exception 
	{
        if (value == null)
            return null;

		SqlValueType valueType = value.getValueType();
		// A SQL NULL gives null before any type is computed.
		if (SqlValueType.NULL == valueType)
            return null;
		
		ResultDataType resultType = getResultDataType(context);
        
        IValueConverter converter;
        // Numbers are converted with an ObjectConverter.
        if (valueType == SqlValueType.NUMBER) {
            // Only NUMBER values use this cached converter; all other types use the context's
            // converter.
            if (this.converter == null)
                this.converter = new ObjectConverter();
            converter = this.converter;
        }
        else
            converter = context.getConverter();
        
		return converter.getValueAsObject(value.getOriginalValue(), resultType.DataType, -1, null);
	}
	
	@Override
	public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception 
	{
		if (resultType == null)
		{
            if (value.getResultDataType() != null)
            {
                resultType = value.getResultDataType();
            }
            else
            {
				String length = null;
				String precision = null;
				String scale = null;
	
				int dataType = value.getDataType();
				// Only DECIMAL values supply precision and scale. For every other type, length,
				// precision and scale all stay null and the size computation works without them.
				if( dataType == Types.DECIMAL)
				{
					if( value.getOriginalValue() instanceof String)
					{
						String str = (String) value.getOriginalValue();
						if( !StringUtils3.isNullOrEmpty(str))
						{
							BigDecimal dec = context.getClientConverter().getValueAsDecimal(str,
									new BigDecimal(0));
							int decPrecision = dec.precision();
							// A decimal held as a string passes its sizes only above 15 digits.
							// For example, "123.45" has precision 5 and leaves both null, while a
							// 20-digit value passes precision 20 and its scale.
							if (decPrecision > 15)
							{
								int decScale = dec.scale();
								// Precision is raised to at least the scale: 0.001 has precision 1
								// and scale 3, so precision becomes 3.
								if (decPrecision < decScale)
									decPrecision = decScale;
								precision = StringUtils3.intToString(decPrecision);
								scale = StringUtils3.intToString(decScale);
							}
						}
					}
					else if( value.getOriginalValue() instanceof BigDecimal)
					{
						// A BigDecimal value always passes its precision and scale, with no
						// 15-digit threshold.
						BigDecimal dec = (BigDecimal)value.getOriginalValue();
						int decPrecision = dec.precision();
						int decScale = dec.scale();
						if (decPrecision < decScale)
							decPrecision = decScale;
						precision = StringUtils3.intToString(decPrecision);
						scale = StringUtils3.intToString(decScale);
					}
				}
	
				int [] sqlSizes = TypeNames.computeColumnSizesWithScale(context.getConnection(), dataType, 
						length, precision, scale,
						false);
				
				resultType = new ResultDataType(dataType, sqlSizes[0], sqlSizes[1], sqlSizes[2]);
				
            }
		}
		
		return resultType;
	}
		
	@Override
	public boolean resultIsConstant() throws Exception
	{
		// evaluate never reads the row, so the result is reported as constant.
		return true;
	}
}
