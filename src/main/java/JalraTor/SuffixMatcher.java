package JalraTor;

/**
 * Adds nothing to EndsWithFunction2.
 */
public class SuffixMatcher extends EndsWithFunction2 {
}
