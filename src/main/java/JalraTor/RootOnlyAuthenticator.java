package JalraTor;

/**
 * Matches only the name "root".
 */
class RootOnlyAuthenticator extends LinkedChain {
	/**
	 * Returns an empty string.
	 *
	 * @return	String.Empty
	 */
	@Override
	public String getName() {
		return "";
	}

	/**
	 * Returns an empty string.
	 *
	 * @return	String.Empty
	 */
	@Override
	public String getPrefix() {
		return "";
	}

	/**
	 * The node type number is fixed here and compared by callers.
	 */
	@Override
	public int getNodeType() {
		return 6;
	}

	@Override
	public Segment getAttributes() {
		return null;
	}

	/**
	 * @param	name		String to be compared against the root node name.
	 * @return	true  	If the name is "root".
	 */
	@Override
	public boolean matchesName(String name) {
		// The comparison is case-sensitive, and null never matches.
		return "root".equals(name);
	}
}
