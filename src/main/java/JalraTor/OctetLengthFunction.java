package JalraTor;

import java.sql.Types;

import cdata.sql.FunctionEvaluationContext;

/**
 * Function class for database function OCTET_LENGTH.
 */
public class OctetLengthFunction extends BaseFunction
{
	/**
	 * Default constructor.
	 * Creates an instance of the function.
	 */
	public OctetLengthFunction() {
		super("OCTET_LENGTH", Types.INTEGER, 1, 1);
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

		// Null input gives a null length.
		if (isNullValue(args[0])) {
			return null;
		}

		// The value is measured as its byte encoding, so the result can exceed the character
		// count.
		String s = DataTypeConverter.getValueAsString(args[0], "");

		try {
			byte [] bytes = StringUtils3.toBytes(s);
			return bytes.length;
		} catch (Exception ex ) {
			// Conversion failure is reported against the argument's class and BINARY.
			throw ErrorFactory4.createError("Function", 
				ErrorFactory4.formatMessage(
					"It doesn't support to convert the '{0}' to '{1}'.",
					new Object[] {
						args[0].getClass().toString(),
						"BINARY"
					}
				),
				new Object[0]
			);
		}
	}
}
