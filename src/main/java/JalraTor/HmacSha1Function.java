/*
 * Provides an HMAC-SHA1 string formatter. describe returns the formatter's self-description
 * markup, which lists the key, toBase64 and isBase64Encoded inputs. formatSingle passes the value
 * and parameters to computeHmac with the HmacSHA1 algorithm.
 */
package JalraTor;

/**
 * Encrypt a string with the passed-in key and HmacSHA1 algorithm.
 * 
 */
public class HmacSha1Function extends FormatterBase implements SqlNameMapper
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[rss:attr | hmacsha1([key], [toBase64])]' desc='Encrypt a string with the passed-in key and HmacSHA1 algorithm.'>"
		+ "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
		+ "<input name='key' desc='The string as a secret key used for encryption.' required='true' />"
		+ "<input name='toBase64' desc='The optional boolean value that specifies whether to convert the result into a base 64 encoded string. Default is true.' required='false' />"
		+ "<input name='isBase64Encoded' desc='The optional boolean value that specifies whether the input is base 64 encoded. Default is false.' required='false' />"
		+ "<output desc='The encrypted result.'/>"
		+ "</rsb:info>";
	}

	@Override
	public String formatSingle(String value, String[] params)
		throws ConnectorException
	{
		// Only the algorithm is chosen here, and the value and parameter array are passed on
		// unchanged.
		return computeHmac(value, params, Algorithm.HmacSHA1);
	}
}
