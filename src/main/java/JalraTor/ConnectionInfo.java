package JalraTor;

/**
 * Plain holder of per-connection settings and of a running statement's id, text, start time and
 * affected rows; every field starts unset except enabled, which defaults to false.
 */
public class ConnectionInfo
{
	public boolean isEnabled()
	{
		return enabled;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}

	public String getDatabase()
	{
		return database;
	}

	/**
	 * Returns the stored array itself, so callers share it with this object.
	 */
	public String[] getTags()
	{
		return tags;
	}

	public String[] getAliases()
	{
		return aliases;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setDatabase(String database)
	{
		this.database = database;
	}

	public void setTags(String[] tags)
	{
		this.tags = tags;
	}

	public void setAliases(String[] aliases)
	{
		this.aliases = aliases;
	}

	private boolean enabled = false;

	private String user;
	private String password;
	private String database;
	private String[] tags;
	private String[] aliases;

	public String id;
	public String sql;
	public DateTimeValue startTime;
	public long affectedRows;
}
