/*
 * Provides an HMAC-MD5 string formatter whose hashing and parameter handling come from the shared
 * computeHmac helper in the base class.
 */
package JalraTor;

public class HmacMd5Formatter extends FormatterBase implements SqlNameMapper {

	@Override
	public String describe() {
        // Returns self-describing markup listing the formatter's key, toBase64 and isBase64Encoded
        // inputs with their defaults.
        return "<rsb:info title='[rss:attr | hmacmd5([key], [toBase64])]' desc='Encrypt a string with the passed-in key and HmacMD5 algorithm.'><ns prefix=String         name=http://www.formatlib.example/formatters/string /><input name='key' desc='The string as a secret key used for encryption.' required='true' /><input name='toBase64' desc='The optional boolean value that specifies whether to convert the result into a base 64 encoded string. Default is true.' required='false' /><input name='isBase64Encoded' desc='The optional boolean value that specifies whether the input is base 64 encoded. Default is false.' required='false' /><output desc='The encrypted result.'/></rsb:info>";
	}

	@Override
	public String formatSingle(String input, String[] params) throws ConnectorException {
		// Only the algorithm choice differs from sibling HMAC formatters.
		return computeHmac(input, params, Algorithm.HmacMD5);
	}
}
