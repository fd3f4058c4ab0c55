package JalraTor;

/**
 * The rows of a PIVOT, gathered per property name: each name is held under the selector made for
 * it, so values of one name meet under one key.
 */
final class PivotResultSet {
	private PivotResultSet() {
	}

	/**
	 * A selector equal to every other selector made for a property value of the same text, so that
	 * the names a PIVOT lists meet the values of the pivot column whatever their type.
	 */
	public static NodeSelector selectorFor(Value property) {
		Object value = property == null ? null : property.getValue();
		OrGroup selector = new OrGroup();
		selector.addNode(new DoubleValue(value == null ? null : String.valueOf(value)));
		return selector;
	}
}
