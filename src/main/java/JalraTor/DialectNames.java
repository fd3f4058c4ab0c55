/*
 * Shared string constants naming one SQL dialect and one protocol.
 */
package JalraTor;

public class DialectNames {

	public static final String MYSQL_DIALECT = "MySQL";
	public static final String TDS_PROTOCOL = "TDS";

}
