package JalraTor;

/**
 * <p>Object that represents a grouping of 4 strings together.</p> 
 * 
 */
class StringQuad
{

	/** First string in the quad. */
	public String first;
	/** Second string in the quad. */
	public String second;
	/** Third string in the quad. */
	public String third;
	/** Fourth string in the quad. */
	public String fourth;
}
