package JalraTor;

/**
 * Plain holder with three public string fields and no checks.
 */
public class ConnectionStringToken {
	public String first;
	public String second;
	public String third;
}
