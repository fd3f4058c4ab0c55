/*
 * Holds a named array of ResultItem values, stored and returned as the same array reference.
 */
package JalraTor;

public class ResultHolder {
	private ResultItem[] items;
	private String name;

	public ResultItem[] getItems() {
		return this.items;
	}

	public void setItems(ResultItem[] items) {
		this.items = items;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
