package JalraTor;

/**
 * AbstractEncryptedPacket initialized with fixed flags and a depth of 3.
 *
 * @see AbstractEncryptedPacket
 */
class TypedValueDefaults extends AbstractEncryptedPacket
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
