/*
 * Keeps two ordered sets of key/value pairs, a main set and an alias set, each stored as parallel
 * StringLists that addPair and addAlias keep aligned by index. Lookups scan linearly and return
 * the first match, so duplicate keys can be stored but only the earliest is found. A current
 * label, an enabled flag and a limit are kept alongside.
 */
package JalraTor;

class KeyValueStore
{
	// Fields
	//---------------------------------------------------------------------
	private StringList names = new StringList();
	private StringList values = new StringList();
	private StringList aliases = new StringList();
	private StringList aliasValues = new StringList();
	private TextBuffer current = new TextBuffer();
	private boolean enabled;
	private int limit;

	// Constructors
	//---------------------------------------------------------------------
	public KeyValueStore()
	{
		reset();
	}

	// Methods
	//---------------------------------------------------------------------
	public void reset()
	{
		this.names.clear();
		this.values.clear();
		this.aliases.clear();
		this.aliasValues.clear();
		this.current.clear();
		this.enabled = false;
		this.limit = -1;
	}

	public String getCurrent()
	{
		return this.current.getValue();
	}

	public void setCurrent(String value)
	{
		this.current.setValue(value);
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public void setEnabled(boolean value)
	{
		this.enabled = value;
	}

	public void addPair(String key, String value)
	{
		this.names.add(key);
		this.values.add(value);
	}

	public void addAlias(String key, String value)
	{
		this.aliases.add(key);
		this.aliasValues.add(value);
	}

	public boolean findValue(String key, TextBuffer sb)
	{
		return KeyValueStore.lookupIn(this.names, this.values, key, sb);
	}

	/**
	 * Precondition: valList has an entry at every index of keyList, as addPair ensures. When
	 * nothing matches it returns false and leaves sb untouched.
	 */
	public static boolean lookupIn(StringList keyList, StringList valList, String key, TextBuffer sb)
	{
		TextBuffer tb = new TextBuffer();
		tb.setValue(key);
		for (int i = 0; i < keyList.size(); i++)
		{
			if (tb.equals(keyList.getItem(i)))
			{
				sb.setValue(valList.getItem(i));
				return true;
			}
		}
		return false;
	}

	public boolean findAliasValue(String key, TextBuffer sb)
	{
		TextBuffer tb = new TextBuffer();
		tb.setValue(key);
		for (int i = 0; i < this.aliases.size(); i++)
		{
			if (tb.equals(this.aliases.getItem(i)))
			{
				sb.setValue(this.aliasValues.getItem(i));
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches aliases only, not names, and compares the text after the first ':' on both sides:
	 * "ns:item" matches an alias "item" or "x:item", and a key without ':' is compared whole.
	 */
	public boolean findValueIgnoringPrefix(String key, TextBuffer sb)
	{
		TextBuffer bareKey = new TextBuffer();
		TextBuffer bareAlias = new TextBuffer();
		bareKey.setValue(key);
		int pos = bareKey.indexOf(":");
		if (pos >= 0)
			bareKey.deleteTo(pos + 1);
		for (int i = 0; i < this.aliases.size(); i++)
		{
			bareAlias.setValue(this.aliases.getItem(i));
			pos = bareAlias.indexOf(":");
			if (pos >= 0)
				bareAlias.deleteTo(pos + 1);
			if (bareKey.equals(bareAlias.getValue()))
			{
				sb.setValue(this.aliasValues.getItem(i));
				return true;
			}
		}
		return false;
	}

	public int getLimit()
	{
		return this.limit;
	}

	public void setLimit(int value)
	{
		this.limit = value;
	}

	public void copyNames(StringList list)
	{
		copyNamesTo(list, false);
	}

	/**
	 * Appends each value not yet in list, so a value repeated in this store is added only once.
	 */
	public void copyMissingValues(StringList list)
	{
		for (int i = 0; i < this.values.size(); i++)
		{
			if (list.indexOf(this.values.getItem(i)) == -1)
				list.add(this.values.getItem(i));
		}
	}

	/**
	 * With ignoreDups false every name is appended, duplicates included; with true, names already
	 * in list, including ones added earlier in this loop, are skipped.
	 */
	public void copyNamesTo(StringList list, boolean ignoreDups)
	{
		for (int i = 0; i < this.names.size(); i++)
		{
			if (!ignoreDups || list.indexOf(this.names.getItem(i)) == -1)
				list.add(this.names.getItem(i));
		}
	}

	public void copyAliases(StringList list)
	{
		for (int i = 0; i < this.aliases.size(); i++)
			list.add(this.aliases.getItem(i));
	}

	/**
	 * Renders as the current text, then ": ", then the names list's own string form.
	 */
	@Override
	public String toString()
	{
		TextBuffer sb = new TextBuffer();
		sb.setValue(this.current.toString());
		sb.append(": ");
		sb.append(this.names.toString());
		return sb.toString();
	}
}
