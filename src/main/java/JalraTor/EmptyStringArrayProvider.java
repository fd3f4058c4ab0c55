package JalraTor;

/**
 * Implementation that always returns an empty array instead of null.
 */
public class EmptyStringArrayProvider implements ArrayProvider {

	@Override
	public String[] provide(String firstParameter, String secondParameter, String thirdParameter) {
		// A new empty array per call; the arguments are ignored.
		return new String[0];
	}
}
