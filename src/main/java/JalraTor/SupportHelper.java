/*
 * Declares no members of its own and only exposes what IndexOfFunction2 provides under this public
 * class name.
 */
package JalraTor;

public class SupportHelper extends IndexOfFunction2
{
}
