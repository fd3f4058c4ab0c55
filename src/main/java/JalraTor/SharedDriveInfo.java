package JalraTor;

/**
 * One shared drive as the drives list returns it. Capabilities and restrictions are bit sets, one
 * bit a flag, as parseSharedDrive builds them.
 */
public class SharedDriveInfo
{
	private String id = "";
	private String name = "";
	private String createdTime = "";
	private boolean hidden;
	private int capabilities;
	private int restrictions;

	public String getId()
	{
		return id;
	}

	public void setId(String value)
	{
		id = value == null ? "" : value;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		name = value == null ? "" : value;
	}

	public String getCreatedTime()
	{
		return createdTime;
	}

	public void setCreatedTime(String value)
	{
		createdTime = value == null ? "" : value;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public void setHidden(boolean value)
	{
		hidden = value;
	}

	public int getCapabilities()
	{
		return capabilities;
	}

	public void setCapabilities(int value)
	{
		capabilities = value;
	}

	public int getRestrictions()
	{
		return restrictions;
	}

	public void setRestrictions(int value)
	{
		restrictions = value;
	}
}
