package JalraTor;

/**
 * A representation of a tuple with three slots
 *
 */
public interface ValueTriple{
	
	/**
	 * First position in the tuple
	 */
	Object getPrimary();
	
	/**
	 * Middle position in the tuple
	 */
	Object getSecondary();
	
	/**
	 * Last position in the tuple
	 */
	Object getTertiary();
	
}
