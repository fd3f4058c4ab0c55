package JalraTor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The name prefixes ("rsb:", "api:", "arc:") that mark script keywords.
 */
public class PrefixTable {
	private final Set<String> prefixes = new LinkedHashSet<String>();

	public void addPrefix(String prefix) {
		prefixes.add(prefix);
	}
}
