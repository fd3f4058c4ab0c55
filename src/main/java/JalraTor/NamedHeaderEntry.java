/*
 * Header entry subclass that only passes both constructors through to HeaderEntry.
 */
package JalraTor;

public class NamedHeaderEntry extends HeaderEntry {

	public NamedHeaderEntry() {
		super();
	}
	
	public NamedHeaderEntry(String key, String value) {
		super(key, value);
	}
}
