/*
 * A public class that inherits all of DivideFormatter's behavior unchanged and adds nothing.
 */
package JalraTor;

public class PgCdcResultSet extends DivideFormatter {

}
