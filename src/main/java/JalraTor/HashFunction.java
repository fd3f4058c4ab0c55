/*
 * Computes a digest of a string with a MessageDigest algorithm named by the caller and encodes it
 * as Base64 or hex; describe supplies the formatter's help markup, while formatSingle returns the
 * value unchanged, so hashing happens only through computeHash.
 */
package JalraTor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashFunction extends AttributeFormatter2 implements SqlNameMapper {
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | algorithm([converttobase64])]' desc='Computes the hash of the attribute value.'>" +
                "<input name='encodetobase64' desc='The optional boolean value that specifies whether to convert the result into a base 64 encoded string. Default is true.' values='true, false' def='true' />" +
                "<ns prefix=Miscellaneous    name=http://www.vendor.example/formatters/misc /><output desc='The base 64 encoded SHA1 hash.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        return value;
    }

    public String computeHash(String value, String[] args, String algo) throws ConnectorException {
        if (StringUtils3.isNullOrEmpty(algo)) {
            throw new ConnectorException(StringUtils3.getClassName(this),"An algorithm must be provided ");
        }
        try {
            MessageDigest md = MessageDigest.getInstance(algo);
            byte[] inBytes = value.getBytes(StandardCharsets.UTF_8);
            byte[] byteData = md.digest(inBytes);
            // Base64 unless the first argument turns it off
            boolean skipBase64 = false;
            if(args.length > 0) {
                // The first argument is parsed as a boolean that defaults to true, so only an
                // explicit false switches to hex; an empty args array gives Base64.
                skipBase64 = !StringUtils3.parseBoolean(args[0],true);
            }
            if(skipBase64) {
                return StringUtils3.toHex(byteData);
            } else {
                return StringUtils3.toBase64(byteData);
            }
        } catch (Exception ex) {
            // Any failure, such as an unknown algorithm name, is rethrown as ConnectorException
            // carrying the original message.
            throw new ConnectorException(StringUtils3.getClassName(this),ex.getMessage());
        }
    }
}
