package JalraTor;

/**
 * Adds nothing to RegexFunction.
 */
public class RegexFormatter extends RegexFunction {
}
