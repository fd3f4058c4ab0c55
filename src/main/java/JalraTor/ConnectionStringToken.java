/*
 * Holds one connection-string entry as a name, a value and a third string.
 */
package JalraTor;

public class ConnectionStringToken {
	public String name;
	public String value;
	public String third;
}
