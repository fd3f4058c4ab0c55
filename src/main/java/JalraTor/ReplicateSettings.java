package JalraTor;

/**
 * Mutable settings for one replicate; reset returns every number to zero and every text buffer to
 * empty.
 */
public class ReplicateSettings implements Cloneable
{
	private TextBuffer source = new TextBuffer();

	private TextBuffer destination = new TextBuffer();

	private TextBuffer query = new TextBuffer();

	private TextBuffer replicateId = new TextBuffer();

	private TextBuffer replicateKey = new TextBuffer();

	private long lastSync;

	private TextBuffer info = new TextBuffer();

	private TextBuffer status = new TextBuffer();

	private TextBuffer lastRunTime = new TextBuffer();

	private long affectedRows;

	private long otherCount;

	private TextBuffer other = new TextBuffer();

	private long lastModTime;

	private long lastRunStamp;

	private int role;

	private int accountStatus;

	private TextBuffer tags = new TextBuffer();

	private long spaceUsed;

	/** Constructor.
	 */
	public ReplicateSettings()
	{
		// Starting from reset keeps a new instance identical to a reset one.
		reset();
	}

	public void reset()
	{
		lastSync = 0;
		affectedRows = 0;
		otherCount = 0;
		lastModTime = 0;
		lastRunStamp = 0;
		role = 0;
		accountStatus = 0;
		spaceUsed = 0;
		tags.clear();
		source.clear();
		destination.clear();
		query.clear();
		replicateId.clear();
		replicateKey.clear();
		info.clear();
		status.clear();
		lastRunTime.clear();
		other.clear();
	}

	/// <summary>
	/// Get or set the source data source identifier for the replicate.
	/// </summary>
	public String getSource()
	{
		return source.getText();
	}

	public void setSource(String value)
	{
		source.setText(value);
	}

	/// <summary>
	/// Get or set the destination data source identifier for the replicate.
	/// </summary>
	public String getDestination()
	{
		return destination.getText();
	}

	public void setDestination(String value)
	{
		destination.setText(value);
	}

	/// <summary>
	/// Gets or sets the source replication query.
	/// </summary>
	public String getQuery()
	{
		return query.getText();
	}

	public void setQuery(String value)
	{
		query.setText(value);
	}

	/// <summary>
	/// Gets or sets the replication id for the replicate.
	/// </summary>
	public String getReplicateId()
	{
		return replicateId.getText();
	}

	public void setReplicateId(String value)
	{
		replicateId.setText(value);
	}

	/// <summary>
	/// Gets or sets the replication key for the replicate.
	/// </summary>
	public String getReplicateKey()
	{
		return replicateKey.getText();
	}

	public void setReplicateKey(String value)
	{
		replicateKey.setText(value);
	}

	/// <summary>
	/// Gets or sets the date-time of the last sync.
	/// </summary>
	public long getLastSync()
	{
		return lastSync;
	}

	public void setLastSync(long value)
	{
		this.lastSync = value;
	}

	/// <summary>
	/// Gets or sets 'Info' for the replicate.
	/// </summary>
	public String getInfo()
	{
		return info.getText();
	}

	public void setInfo(String value)
	{
		info.setText(value);
	}

	/// <summary>
	/// Gets or sets 'Status' for the replicate.
	/// </summary>
	public String getStatus()
	{
		return status.getText();
	}

	public void setStatus(String value)
	{
		status.setText(value);
	}

	/// <summary>
	/// Gets or sets 'LastRunTime' value for the replicate.
	/// </summary>
	public String getLastRunTime()
	{
		return lastRunTime.getText();
	}

	public void setLastRunTime(String value)
	{
		lastRunTime.setText(value);
	}

	/// <summary>
	/// Gets or sets 'AffectedRows' value for the replicate.
	/// </summary>
	public long getAffectedRows()
	{
		return affectedRows;
	}

	public void setAffectedRows(long value)
	{
		this.affectedRows = value;
	}

	/// <summary>
	/// Gets or sets 'Other' value count for the replicate.
	/// </summary>
	public long getOtherCount()
	{
		return otherCount;
	}

	public void setOtherCount(long value)
	{
		this.otherCount = value;
	}

	/// <summary>
	/// Gets or sets 'Other' value for the replicate.
	/// </summary>
	public String getOther()
	{
		return other.getText();
	}

	public void setOther(String value)
	{
		other.setText(value);
	}

	/// <summary>
	/// Gets or sets last modification time of query.
	/// </summary>
	public long getLastModTime()
	{
		return lastModTime;
	}

	public void setLastModTime(long value)
	{
		this.lastModTime = value;
	}

	/// <summary>
	/// Gets or sets last replication stamp at query execution.
	/// </summary>
	public long getLastRunStamp()
	{
		return lastRunStamp;
	}

	public void setLastRunStamp(long value)
	{
		this.lastRunStamp = value;
	}

	public int getRole()
	{
		return role;
	}

	public void setRole(int value)
	{
		this.role = value;
	}

	public int getAccountStatus()
	{
		return accountStatus;
	}

	public void setAccountStatus(int value)
	{
		this.accountStatus = value;
	}

	public String getTags()
	{
		return tags.getText();
	}

	public void setTags(String value)
	{
		tags.setText(value);
	}

	public long getSpaceUsed()
	{
		return spaceUsed;
	}

	public void setSpaceUsed(long value)
	{
		this.spaceUsed = value;
	}

	/**
	 * Shallow clone: the copy shares the same TextBuffer objects, so setting text on one changes
	 * the other.
	 */
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}
}
