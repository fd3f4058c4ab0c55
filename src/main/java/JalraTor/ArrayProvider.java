package JalraTor;

/**
 * Supplies a string array computed from three string arguments.
 */
public interface ArrayProvider {

	String[] provide(String firstParameter, String secondParameter, String thirdParameter);
}
