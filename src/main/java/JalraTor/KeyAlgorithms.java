package JalraTor;

/**
 * The object identifiers of the key algorithms by name (RFC 8410 for the Edwards curves).
 */
class KeyAlgorithms
{
	public static String identifierFor(String name)
	{
		String n = name.toLowerCase();
		if (n.equals("ed25519"))
			return "1.3.101.112";
		if (n.equals("ed448"))
			return "1.3.101.113";
		if (n.equals("x25519"))
			return "1.3.101.110";
		if (n.equals("x448"))
			return "1.3.101.111";
		throw new ProtocolException("Unknown key algorithm: \"" + name + "\".");
	}
}
