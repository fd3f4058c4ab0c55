package JalraTor;

class BooleanList extends ObjectList {

	public boolean getBoolean(int index)
	{
		// This fails with ClassCastException if the item is not a Boolean, and with
		// NullPointerException if it is null.
		return ((Boolean) items.get(index)).booleanValue();
	}
}
