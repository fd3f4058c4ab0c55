/*
 * Adds nothing to AlphaFormatter except a public no-argument constructor.
 */
package JalraTor;

public class PlainWrapper extends AlphaFormatter
{
  
public PlainWrapper()
  {
  super();
  }


}
