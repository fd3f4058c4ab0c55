/*
 * Declares an empty subclass that inherits everything from RandomIntegerFunction.
 */
package JalraTor;

public class CriteriaPredicateBase extends RandomIntegerFunction {
}
