package JalraTor;

import java.util.Comparator;

/**
 * Orders names as the engine matches them: without regard to case.
 */
class CaseInsensitiveComparator implements Comparator<String> {

	@Override
	public int compare(String lhs, String rhs) {
		return StringUtils2.compareIgnoreCase(lhs, rhs);
	}
}
