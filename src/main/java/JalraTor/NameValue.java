/*
 * Holds a mutable pair of name and value strings.
 */
package JalraTor;

class NameValue {
	public String name;
	public String value;

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
