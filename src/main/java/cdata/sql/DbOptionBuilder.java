package cdata.sql;

import java.util.Hashtable;

/**
 * The values a provider sets for its DbOptions, read back as the type each caller needs. A value
 * given as text is converted: "true" for a boolean, a number for an integer, a comma-separated
 * list for an array.
 */
public class DbOptionBuilder
{
	private final Hashtable<DbOptions, Object> config = new Hashtable<DbOptions, Object>();

	public DbOptionBuilder config(DbOptions option, Object value)
	{
		if (value == null)
			config.remove(option);
		else
			config.put(option, value);
		return this;
	}

	public Object getConfigAsObject(DbOptions option)
	{
		return config.get(option);
	}

	public Object getConfigAsObject(DbOptions option, Object defaultValue)
	{
		Object value = config.get(option);
		return value == null ? defaultValue : value;
	}

	public String getConfigAsString(DbOptions option)
	{
		return getConfigAsString(option, null);
	}

	public String getConfigAsString(DbOptions option, String defaultValue)
	{
		Object value = config.get(option);
		return value == null ? defaultValue : value.toString();
	}

	public boolean getConfigAsBoolean(DbOptions option)
	{
		return getConfigAsBoolean(option, false);
	}

	public boolean getConfigAsBoolean(DbOptions option, boolean defaultValue)
	{
		Object value = config.get(option);
		if (value instanceof Boolean)
			return (Boolean) value;
		return value == null ? defaultValue : "true".equalsIgnoreCase(value.toString().trim());
	}

	/**
	 * The value as an integer, or -1 when the option is not set or is not a number.
	 */
	public int getConfigAsInteger(DbOptions option)
	{
		return getConfigAsInteger(option, -1);
	}

	public int getConfigAsInteger(DbOptions option, int defaultValue)
	{
		Object value = config.get(option);
		if (value instanceof Number)
			return ((Number) value).intValue();
		try {
			return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * The value as a list, or null when the option is not set.
	 */
	public String[] getConfigAsStringArray(DbOptions option)
	{
		return getConfigAsStringArray(option, null);
	}

	public String[] getConfigAsStringArray(DbOptions option, String[] defaultValue)
	{
		Object value = config.get(option);
		if (value == null)
			return defaultValue;
		if (value instanceof String[])
			return (String[]) value;
		String[] items = value.toString().split(",");
		for (int i = 0; i < items.length; i++)
			items[i] = items[i].trim();
		return items;
	}
}
