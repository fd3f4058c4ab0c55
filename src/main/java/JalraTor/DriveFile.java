package JalraTor;

/**
 * One Drive file, folder or revision as the files and revisions lists return it. Type is 0 for a
 * file, 1 for a folder and 2 for a revision. Parents holds the parent ids joined by commas.
 */
public class DriveFile
{
	private String createdTime = "";
	private String description = "";
	private String fileExtension = "";
	private String iconLink = "";
	private String id = "";
	private String md5Checksum = "";
	private String mimeType = "";
	private String modifiedTime = "";
	private String name = "";
	private String originalFilename = "";
	private String ownerName = "";
	private String ownerEmail = "";
	private String parents = "";
	private String driveId = "";
	private String resourceKey = "";
	private String webViewLink = "";
	private int type;
	private long size;
	private boolean copyFlag;
	private boolean starred;
	private boolean trashed;
	private boolean viewedByMe;

	public String getCreatedTime()
	{
		return createdTime;
	}

	public void setCreatedTime(String value)
	{
		createdTime = value == null ? "" : value;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String value)
	{
		description = value == null ? "" : value;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String value)
	{
		fileExtension = value == null ? "" : value;
	}

	public String getIconLink()
	{
		return iconLink;
	}

	public void setIconLink(String value)
	{
		iconLink = value == null ? "" : value;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String value)
	{
		id = value == null ? "" : value;
	}

	public void setMd5Checksum(String value)
	{
		md5Checksum = value == null ? "" : value;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String value)
	{
		mimeType = value == null ? "" : value;
	}

	public String getModifiedTime()
	{
		return modifiedTime;
	}

	public void setModifiedTime(String value)
	{
		modifiedTime = value == null ? "" : value;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		name = value == null ? "" : value;
	}

	public void setOriginalFilename(String value)
	{
		originalFilename = value == null ? "" : value;
	}

	public void setOwnerName(String value)
	{
		ownerName = value == null ? "" : value;
	}

	public void setOwnerEmail(String value)
	{
		ownerEmail = value == null ? "" : value;
	}

	public String getParents()
	{
		return parents;
	}

	public void setParents(String value)
	{
		parents = value == null ? "" : value;
	}

	public String getDriveId()
	{
		return driveId;
	}

	public void setDriveId(String value)
	{
		driveId = value == null ? "" : value;
	}

	public String getResourceKey()
	{
		return resourceKey;
	}

	public void setResourceKey(String value)
	{
		resourceKey = value == null ? "" : value;
	}

	public void setWebViewLink(String value)
	{
		webViewLink = value == null ? "" : value;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int value)
	{
		type = value;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long value)
	{
		size = value;
	}

	public boolean getCopyFlag()
	{
		return copyFlag;
	}

	public void setCopyFlag(boolean value)
	{
		copyFlag = value;
	}

	public boolean isStarred()
	{
		return starred;
	}

	public void setStarred(boolean value)
	{
		starred = value;
	}

	public boolean isTrashed()
	{
		return trashed;
	}

	public void setTrashed(boolean value)
	{
		trashed = value;
	}

	public void setViewedByMe(boolean value)
	{
		viewedByMe = value;
	}
}
