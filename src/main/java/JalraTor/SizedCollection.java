/*
 * CollectionBase that sets mode 2 on construction and again after each reset.
 */
package JalraTor;

public class SizedCollection extends CollectionBase {

	public SizedCollection(Object initialBlock, Object info) {
		super(initialBlock, info);
		setMode(2);
	}

	@Override
	public void resetState() {
		super.resetState();
		setMode(2);
	}

}
