package JalraTor;

import java.util.Comparator;

/**
 * A comparator for comparison between variable definitions.
 */
public interface DescriptorComparator extends Comparator<VariableKey> {
}
