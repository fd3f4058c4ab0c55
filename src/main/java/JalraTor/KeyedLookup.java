package JalraTor;

/**
 * A value map that answers lookups by key.
 */
class KeyedLookup extends OrderedValueMap {
	/**
	 * @param context The information relating to the current query.
	 */
	public KeyedLookup(ExecutionContext context) {
		// The fixed first argument -99 is passed to the base map unchanged.
		super(-99, context);
	}

	@Override
	public boolean contains(Value value) {
		// Membership here is decided by key, not by stored value.
		return containsKey(value);
	}
}
