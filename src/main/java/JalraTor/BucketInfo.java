package JalraTor;

/**
 * One bucket of an object store listing.
 */
public class BucketInfo
{
	private TextBuffer name = new TextBuffer();
	private TextBuffer creationDate = new TextBuffer();
	private TextBuffer region = new TextBuffer();
	private TextBuffer ownerId = new TextBuffer();
	private TextBuffer ownerName = new TextBuffer();

	/**
	 * The bucket name.
	 */
	public String getName()
	{
		return this.name.getText();
	}

	public void setName(String value)
	{
		this.name.setText(value);
	}

	/**
	 * When the bucket was created, as the listing gives it.
	 */
	public String getCreationDate()
	{
		return this.creationDate.getText();
	}

	public void setCreationDate(String value)
	{
		this.creationDate.setText(value);
	}

	/**
	 * The region the bucket lives in.
	 */
	public String getRegion()
	{
		return this.region.getText();
	}

	public void setRegion(String value)
	{
		this.region.setText(value);
	}

	/**
	 * The id of the account that owns the bucket.
	 */
	public String getOwnerId()
	{
		return this.ownerId.getText();
	}

	public void setOwnerId(String value)
	{
		this.ownerId.setText(value);
	}

	/**
	 * The display name of the account that owns the bucket.
	 */
	public String getOwnerName()
	{
		return this.ownerName.getText();
	}

	public void setOwnerName(String value)
	{
		this.ownerName.setText(value);
	}
}
