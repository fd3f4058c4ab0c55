package JalraTor;

/**
 * Adds nothing to ModulusFormatter.
 */
public class DerivedColumnSource extends ModulusFormatter {
}
