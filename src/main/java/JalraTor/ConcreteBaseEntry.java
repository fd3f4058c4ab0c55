/*
 * A concrete subclass of RoundFormatter that adds no members.
 */
package JalraTor;

public class ConcreteBaseEntry extends RoundFormatter
{
}
