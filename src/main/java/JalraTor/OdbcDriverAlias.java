/*
 * Adds no members and behaves exactly like FileLastModifiedFunction.
 */
package JalraTor;

public class OdbcDriverAlias extends FileLastModifiedFunction {
}
