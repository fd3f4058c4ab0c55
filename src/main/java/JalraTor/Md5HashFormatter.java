/*
 * Formatter that returns the MD5 hash of an attribute, computed by the inherited computeHash with
 * the algorithm name "MD5". describe returns markup documenting the optional base64 argument,
 * which defaults to true.
 */
package JalraTor;

public class Md5HashFormatter extends HashFunction implements SqlNameMapper
{
	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | md5hash([converttobase64])]' desc='Computes the MD5 hash of the attribute value.'><input name='encodetobase64' desc='The optional boolean value that specifies whether to convert the result into a base 64 encoded string. Default is true.' values='true, false' def='true' /><ns prefix=Miscellaneous    name=http://www.vendor.example/formatters/misc /><output desc='The base 64 encoded MD5 hash.'/></rsb:info>";
	}

	@Override
	public String formatSingle(String attribute, String[] args) throws ConnectorException
	{
		return computeHash(attribute, args, "MD5");
	}
}
