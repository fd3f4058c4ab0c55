/*
 * Formatter for an HMAC-SHA256 of the attribute value. describe supplies the help markup listing
 * the key, toBase64 and isBase64Encoded inputs. formatSingle hands the value and the parameters to
 * the shared computeHmac helper with the HmacSHA256 algorithm.
 */
package JalraTor;

public class HmacSha256Formatter extends FormatterBase implements SqlNameMapper {

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | hmacsha256([key], [toBase64, isBase64Encoded])]' desc='Encrypt a string with the passed-in key and HmacSHA256 algorithm.'>"
				+ "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
				+ "<input name='key' desc='The string as a secret key used for encryption.' required='true' />"
				+ "<input name='toBase64' desc='The optional boolean value that specifies whether to convert the result into a base 64 encoded string. Default is true.' required='false' />"
				+ "<input name='isBase64Encoded' desc='The optional boolean value that specifies whether the input is base 64 encoded. Default is false.' required='false' />"
				+ "<output desc='The encrypted result.'/>"
				+ "</rsb:info>";
	}

	/**
	 * The parameter array is passed on unchanged; computeHmac decides how the key, toBase64 and
	 * isBase64Encoded are read from it.
	 */
	@Override
	public String formatSingle(String attrValue, String[] formatterParams) throws ConnectorException {
		return computeHmac(attrValue, formatterParams, FormatterBase.Algorithm.HmacSHA256);
	}

}
