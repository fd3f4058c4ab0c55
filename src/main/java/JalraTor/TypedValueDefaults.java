package JalraTor;

/**
 * TypedValue2 initialized with fixed flags and a depth of 3.
 *
 * @see TypedValue2
 */
class TypedValueDefaults extends TypedValue2
{
	/**
	 * Constructs a new TypedValueDefaults with depth=3.
	 */
	public TypedValueDefaults()
	{
		super();
		// The flag setup runs before depth is assigned, so depth ends at 3 whatever initWithFlag
		// sets.
		initWithFlag(3, 6, false);
		depth = 3;
	}
}
