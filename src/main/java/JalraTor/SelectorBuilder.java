/*
 * Builds a value tree for a selector filter: the constructor fixes its identifier and tag class,
 * and addSelector, addLimit and addFilter each place a child at a fixed slot, 0, 1 or 7.
 */
package JalraTor;

/**
 * Builds the structure for the 'selector' filter. 
 */
class SelectorBuilder extends AmqpValue {
	
	public SelectorBuilder() {
		setIdentifier(createIdentifier(40L));
		setTagClass(192);
	}

	public void addSelector(String selector) {
		setChild(createString(selector), 0);
	}
	
	public void addLimit(long limit) {
		setChild(createInteger(limit), 1);
	}
	
	public void addFilter(String selector) {
		setChild(buildSelector(selector), 7);
	}
		
	private AmqpValue buildSelector(String selectorName) {
		AmqpValue selector = new AmqpValue();
		selector.setTagClass(193);
		selector.setChild(createName("selector"), 0);
		
		AmqpValue re = createString(selectorName);
		re.setIdentifier(createIdentifier(77567109365764L));
		
		selector.setChild(re, 1);
		return selector;
	}
}
