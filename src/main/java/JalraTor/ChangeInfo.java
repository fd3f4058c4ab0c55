package JalraTor;

/**
 * One entry of the Drive changes list: the file or shared drive that changed, when, and whether it
 * was removed. The change type is the code that parseChangeType gives.
 */
public class ChangeInfo
{
	private String fileId = "";
	private String driveId = "";
	private boolean removed;
	private String time = "";
	private int changeType;

	public String getFileId()
	{
		return fileId;
	}

	public void setFileId(String value)
	{
		fileId = value == null ? "" : value;
	}

	public String getDriveId()
	{
		return driveId;
	}

	public void setDriveId(String value)
	{
		driveId = value == null ? "" : value;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean value)
	{
		removed = value;
	}

	public String getTime()
	{
		return time;
	}

	public void setTime(String value)
	{
		time = value == null ? "" : value;
	}

	public int getChangeType()
	{
		return changeType;
	}

	public void setChangeType(int value)
	{
		changeType = value;
	}
}
