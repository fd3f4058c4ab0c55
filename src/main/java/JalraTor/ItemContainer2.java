package JalraTor;

/**
 * The values gathered under one selector key, with a flag that can be cleared once they are
 * handled.
 */
interface ItemContainer2 {
	boolean isFlag();

	void clearFlag();

	NodeSelector getKey();

	void addItem(Value value);
}
