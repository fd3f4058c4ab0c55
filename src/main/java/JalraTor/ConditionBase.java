package JalraTor;

/**
 * A condition on one key: the expression that the condition's value is compared with.
 */
abstract class ConditionBase<K> {
	private final K key;

	protected ConditionBase(K key) {
		this.key = key;
	}

	public K getKey() {
		return key;
	}
}
