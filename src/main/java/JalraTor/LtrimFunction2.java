package JalraTor;

/**
 * LTRIM: delegates to a shared trim formatter.
 */
public class LtrimFunction2 extends NamespaceFormatter implements SqlNameMapper {
	private static final TrimFormatter2 engine=new TrimFormatter2();
	
	public LtrimFunction2() {
	}

	@Override
	public String describe() {
		return "<rsb:info title='LTRIM(character_expression)' desc='Returns the character expression with leading blanks removed.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='character_expression' desc='The character expression.' req='true'/><output desc='The character expression with leading blanks removed.'/></rsb:info>";
	}

	@Override
	public String format3(String[] params) throws ConnectorException {
		// Exactly one argument is required; any other count throws.
		if (params.length != 1)
			throw ErrorFactory4.create(StringUtils3.nameOf(this), "You must set one parameter.");
		return engine.formatSingle(params[0],new String[0]);
	}


}
