/*
 * Computes an attribute's SHA-1 hash through the inherited computeHash, passing the formatter
 * parameters along; describe advertises an optional flag for base64 output that defaults to true.
 */
package JalraTor;

public class Sha1HashFormatter extends HashFunction implements SqlNameMapper {
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | sha1hash([converttobase64])]' desc='Computes the SHA-1 hash of the attribute value.'><input name='encodetobase64' desc='The optional boolean value that specifies whether to convert the result into a base 64 encoded string. Default is true.' values='true, false' def='true' /><ns prefix=Miscellaneous    name=http://www.rssbus.com/formatters/misc /><output desc='The base 64 encoded SHA1 hash.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] parameters) throws ConnectorException {
        return computeHash(value, parameters, "SHA-1");
    }
}
