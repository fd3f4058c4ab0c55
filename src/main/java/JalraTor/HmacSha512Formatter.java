/*
 * Formatter computing an HMAC of the attribute value: formatSingle hands the value and parameters
 * to computeHmac in FormatterBase with HmacSHA512, and describe documents the key, toBase64 and
 * isBase64Encoded parameters.
 */
package JalraTor;

public class HmacSha512Formatter extends FormatterBase implements SqlNameMapper
{
	
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | hmacsha512([key], [toBase64])]' desc='Encrypt a string with the passed-in key and HmacSHA512 algorithm.'>" +
	            "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
	            "<input name='key' desc='The string as a secret key used for encryption.' required='true' />" +
	            "<input name='toBase64' desc='The optional boolean value that specifies whether to convert the result into a base 64 encoded string. Default is true.' required='false' />" +
	            "<input name='isBase64Encoded' desc='The optional boolean value that specifies whether the input is base 64 encoded. Default is false.' required='false' />" +
	            "<output desc='The encrypted result.'/>" +
	            "</rsb:info>";
	}

	@Override
	public String formatSingle(String attrValue, String[] params) throws ConnectorException
	{
		// Parameter parsing, defaults and output encoding all happen in computeHmac; this class
		// only picks the algorithm.
		return computeHmac(attrValue, params, FormatterBase.Algorithm.HmacSHA512);
	}
}
