/*
 * Adds no members; all of its behavior comes from IsAlphaNumFormatter.
 */
package JalraTor;

public class BaseFunctionAdapter 
	extends IsAlphaNumFormatter 
{
		
}
