package JalraTor;

/**
 * Receives the events of a DriveClient: the items of each listing it reads (changes, permissions,
 * resources, shared drives) and the progress of its transfers.
 */
public interface DriveListener {

	void fireChangeList(String fileId, String driveId, boolean removed, String time, int changeType);

	/**
	 * flags is a one-element array the listener can set to cancel the transfer.
	 */
	void fireProgress(int kind, int value, boolean[] flags);

	void firePermissionList(String id, int role, int granteeType, String emailAddress, String domain, boolean allowFileDiscovery);

	void fireResourceList(String id, String name, String fileExtension, String description, int type, String driveId, String createdTime, String modifiedTime, long size, boolean trashed);

	void fireSharedDriveList(String id, String name, String createdTime, boolean hidden, int capabilities, int restrictions);
}
