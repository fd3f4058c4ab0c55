package JalraTor;

public class Sha2HashFormatter extends HashFunction implements SqlNameMapper {

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | sha2hash([converttobase64])]' desc='Computes the SHA-256 hash of the attribute value.'><input name='encodetobase64' desc='The optional boolean value that specifies whether to convert the result into a base 64 encoded string. Default is true.' values='true, false' def='true' /><ns prefix=Miscellaneous    name=http://www.vendor.example/formatters/misc /><output desc='The base 64 encoded SHA-256 hash.'/></rsb:info>";
	}

	@Override
	public String formatSingle(String value, String[] args) throws ConnectorException {
		return computeHash(value, args, "SHA-256");
	}
}
