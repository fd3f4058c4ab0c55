package JalraTor;

/**
 * The account facts that the Drive about call returns: the user, whether shared drives may be
 * created, and the storage quota with what the drive and its trash use of it.
 */
public class AboutInfo
{
	private boolean canCreateDrives;
	private long usageInDrive;
	private String userEmail = "";
	private String userDisplayName = "";
	private String userPermissionId = "";
	private long storageLimit;
	private long storageUsage;
	private long usageInDriveTrash;

	public void reset()
	{
		canCreateDrives = false;
		usageInDrive = 0L;
		userEmail = "";
		userDisplayName = "";
		userPermissionId = "";
		storageLimit = 0L;
		storageUsage = 0L;
		usageInDriveTrash = 0L;
	}

	public void setCanCreateDrives(boolean value)
	{
		canCreateDrives = value;
	}

	public void setUsageInDrive(long value)
	{
		usageInDrive = value;
	}

	public void setUserEmail(String value)
	{
		userEmail = value == null ? "" : value;
	}

	public void setUserDisplayName(String value)
	{
		userDisplayName = value == null ? "" : value;
	}

	public void setUserPermissionId(String value)
	{
		userPermissionId = value == null ? "" : value;
	}

	public void setStorageLimit(long value)
	{
		storageLimit = value;
	}

	public void setStorageUsage(long value)
	{
		storageUsage = value;
	}

	public void setUsageInDriveTrash(long value)
	{
		usageInDriveTrash = value;
	}
}
