/*
 * Adds nothing to PathRootFunction; all behavior is inherited from it.
 */
package JalraTor;

public class DefaultExtension extends PathRootFunction {
}
