package JalraTor;

/**
 * The rows of a PIVOT, gathered per property name: each name is held under the selector made for
 * it, so values of one name meet under one key.
 */
final class PivotResultSet {
	private PivotResultSet() {
	}

	/**
	 * A selector equal to every other selector made for an equal property value.
	 */
	public static NodeSelector selectorFor(Value property) {
		OrGroup selector = new OrGroup();
		selector.addNode(new DoubleValue(property == null ? null : property.getValue()));
		return selector;
	}
}
