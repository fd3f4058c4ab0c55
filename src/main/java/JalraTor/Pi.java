package JalraTor;

public class Pi extends NamespaceFormatter implements SqlNameMapper {

	@Override
	public String describe() {
		
		return "<rsb:info title='PI ( )' desc='Returns the constant value of pi.'><ns prefix=SqlMath        name=http://www.rssbus.com/formatters/string /><output desc='The constant value of pi.' xs:type='double'/></rsb:info>";
	}

	@Override
	public String format3(String[] args) throws ConnectorException {
		
		// PI takes no arguments, so any argument at all is rejected.
		if(args.length != 0) {
			throw ErrorFactory4.create("LOG", "No parameters are accepted.");
		}

		// Double.toString gives the full double precision, so no rounding happens here.
		return Double.toString(java.lang.Math.PI);
	}

}
