package JalraTor;

import java.util.List;

/**
 * An ordered list of values, such as the values of a row or the arguments of a function, with a
 * stored length and a current position that may differ from the number of items it holds.
 */
public interface ValueList extends List<Value> {
	int getLength();

	int getCapacity();

	Value getItem(int index);

	/**
	 * Adds the value at the end; a value that is itself a list adds its items instead.
	 */
	void addItem(Value item);

	/**
	 * Adds the value at the start of the list.
	 */
	void insertItem(Value item);

	ValueList copy() throws Exception;

	/**
	 * Adds every item of the other list at the end.
	 */
	void appendAll(ValueList other);

	int getPosition();

	void setPosition(int position);

	@Override
	default Value get(int index) {
		return this.getItem(index);
	}
}
