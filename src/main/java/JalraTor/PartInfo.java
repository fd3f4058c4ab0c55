package JalraTor;

/**
 * Holds what a listing tells about one part of a multipart upload.
 */
public class PartInfo implements Cloneable
{
	private TextBuffer objectName = new TextBuffer();
	private TextBuffer eTag = new TextBuffer();
	private TextBuffer lastModified = new TextBuffer();
	private TextBuffer ownerId = new TextBuffer();
	private TextBuffer ownerName = new TextBuffer();
	private int partNumber;
	private long size;

	/**
	 * Returns the key of the object the part belongs to.
	 * 
	 * @return the object key.
	 */
	public String getObjectName()
	{
		return this.objectName.getText();
	}

	/**
	 * Returns the ETag of the part.
	 * 
	 * @return the ETag.
	 */
	public String getETag()
	{
		return this.eTag.getText();
	}

	/**
	 * Returns when the part was last modified.
	 * 
	 * @return the last-modified time.
	 */
	public String getLastModified()
	{
		return this.lastModified.getText();
	}

	/**
	 * Returns the id of the part's owner.
	 * 
	 * @return the owner id.
	 */
	public String getOwnerId()
	{
		return this.ownerId.getText();
	}

	/**
	 * Returns the display name of the part's owner.
	 * 
	 * @return the owner name.
	 */
	public String getOwnerName()
	{
		return this.ownerName.getText();
	}

	/**
	 * Returns the number of the part.
	 * 
	 * @return the part number.
	 */
	public int getPartNumber()
	{
		return partNumber;
	}

	/**
	 * Returns the size of the part in bytes.
	 * 
	 * @return the size.
	 */
	public long getSize()
	{
		return size;
	}

	/**
	 * Sets the key of the object the part belongs to.
	 * 
	 * @param objectName
	 *            The object key.
	 */
	public void setObjectName(String objectName)
	{
		this.objectName.setText(objectName);
	}

	/**
	 * Sets the ETag of the part.
	 * 
	 * @param eTag
	 *            The ETag.
	 */
	public void setETag(String eTag)
	{
		this.eTag.setText(eTag);
	}

	/**
	 * Sets when the part was last modified.
	 * 
	 * @param lastModified
	 *            The last-modified time.
	 */
	public void setLastModified(String lastModified)
	{
		this.lastModified.setText(lastModified);
	}

	/**
	 * Sets the id of the part's owner.
	 * 
	 * @param ownerId
	 *            The owner id.
	 */
	public void setOwnerId(String ownerId)
	{
		this.ownerId.setText(ownerId);
	}

	/**
	 * Sets the display name of the part's owner.
	 * 
	 * @param ownerName
	 *            The owner name.
	 */
	public void setOwnerName(String ownerName)
	{
		this.ownerName.setText(ownerName);
	}

	/**
	 * Sets the number of the part.
	 * 
	 * @param partNumber
	 *            The part number.
	 */
	public void setPartNumber(int partNumber)
	{
		this.partNumber = partNumber;
	}

	/**
	 * Sets the size of the part in bytes.
	 * 
	 * @param size
	 *            The size.
	 */
	public void setSize(long size)
	{
		this.size = size;
	}

	/**
	 * This is a shallow clone, so a copy shares the TextBuffer fields with the original and
	 * setters on one change both.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

}
