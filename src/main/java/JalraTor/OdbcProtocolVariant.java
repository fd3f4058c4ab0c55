/*
 * Adds no members and behaves exactly like IsNumericFunction.
 */
package JalraTor;

public class OdbcProtocolVariant extends IsNumericFunction {
}
