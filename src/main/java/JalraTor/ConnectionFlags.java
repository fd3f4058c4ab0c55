/*
 * Flag constants, each a distinct power of two, so they can be combined bitwise.
 */
package JalraTor;

public class ConnectionFlags
{
    public static final int FLAG_PRIMARY = 1;
    public static final int FLAG_EXTENDED = 512;
    public static final int FLAG_SECONDARY = 4;
}
