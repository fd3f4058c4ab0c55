/*
 * Subclasses ModulusFormatter without adding or overriding anything, inheriting all behaviour.
 */
package JalraTor;

public class BasicModulusFormatter extends ModulusFormatter {

}
