/*
 * Adds nothing to GreaterThanFormatter beyond a public no-argument constructor.
 */
package JalraTor;

public class OdbcDriverBase extends GreaterThanFormatter
{
    public OdbcDriverBase() {
        super();
    }
}
