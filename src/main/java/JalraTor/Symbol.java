/*
 * Wraps a typed message whose name, description and option table live in fields 0, 1 and 2, with
 * the enabled and visible states read from flags 1 and 2; both constructors set the same type and
 * tag.
 */
package JalraTor;

import java.util.Hashtable;

class Symbol extends MessageBase {

	public Symbol() {
		this.setType(lookupType(29L));
		setTag(192);
	}

	public Symbol(String name, String desc) {
		this.setType(lookupType(29L));
		setTag(192);
		setName(name);
		setDescription(desc);
	}

	/**
	 * Gets the symbol name.
	 */
	public String getName() {
		return nameString(getField(0), null);
	}

	public String getDescription() {
		// An absent description reads as "", so only hasDescription tells it apart from an empty
		// one.
		return textString(getField(1), "");
	}

	public boolean hasDescription() {
		return hasField(1);
	}

	public boolean hasInfo() {
		return hasField(2);
	}

    public Hashtable getOptions() {
        return toHashtable(getField(2));
    }

	public boolean isEnabled() {
		return getFlag(1);
	}

	public boolean isVisible() {
		return getFlag(2);
	}

	public void setName(String value) {
		setField(nameValue(value), 0);
	}

	public void setDescription(String value) {
		setField(textValue(value), 1);
	}

	public static Symbol wrap(MessageBase mb) {
		Symbol symbol = null;
		// Returns null rather than an empty Symbol when the message is null or empty; otherwise
		// the new Symbol copies the message's contents.
		if ((mb != null) && !(mb.isEmpty())) {
			symbol = new Symbol();
			symbol.copyFrom(mb);
		}
		return symbol;
	}

}
