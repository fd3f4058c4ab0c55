/*
 * Holds the lowercase text of the IN operator as a shared constant.
 */
package JalraTor;

public class SqlOperators
{
   public static final String IN_OPERATOR = "in";
}
