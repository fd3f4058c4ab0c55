/*
 * Static checks built on Java's assert statement, so they only run when the JVM has assertions
 * enabled.
 */
package JalraTor;

public class Assertions
{	
    public static void assertTrue(final boolean b) throws AssertionError {
        assertTrueWithMessage(b, "Assertion");
    }
    
    public static void assertTrueWithMessage(final boolean b, final String s) throws AssertionError {
        assert b : "Assertion error " + ((s == null) ? "" : s);
    }
}
