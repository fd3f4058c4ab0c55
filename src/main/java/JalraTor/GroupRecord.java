/*
 * Keeps a record's properties as children at fixed indexes 0 to 12, which the getters and setters
 * share. Each getter reads its child and returns "" or -1 when the child is missing. A child whose
 * tag is 0x40 is also treated as missing where the getter checks the tag. Each setter stores null
 * instead of an empty string or a negative number, so those values read back as missing.
 */
package JalraTor;

/**
 * Record whose properties are stored as child elements at fixed indexes.
 */
class GroupRecord extends AmqpValue
{
	/**
	 * Default Constructor
	 */
	public GroupRecord()
	{
		// Every instance starts with the same identifier and tag flags, set before any child
		// exists.
		setIdentifier(createIdentifier(115L));
		setTagFlags(0xC0);
	}
	
	public String getDisplayValue(boolean bFormatted)
	{
		// A child tagged 0xA1 or 0xB1 is returned through getStringValue. Any other tag goes
		// through toDisplayString, so bFormatted only affects those other tags.
		AmqpValue displayName = getChild(0);
		if(displayName==null||displayName.getTag()==0x40) { return ""; }
		else if(displayName.getTag()==0xA1||displayName.getTag()==0xB1) { return displayName.getStringValue(); }
		else return displayName.toDisplayString(bFormatted);
	}
	
	public String getTitle()
	{
		return getString(getChild(2), "");
	}
	
	public String getSubject()
	{
		return getString(getChild(3), "");
	}
	
	public String getAuthor()
	{
		return getString(getChild(4), "");
	}
	
	public String getKeywords()
	{
		return getString(getChild(5), "");
	}
	
	public String getCreated()
	{
		return getDateString(getChild(6), "");
	}
	
	public String getModified()
	{
		return getDateString(getChild(7), "");
	}
	
	public long getSize()
	{
		// -1 means absent. setSize stores null for any negative size, so setSize(-1) reads back as
		// -1.
		return getUnsigned(getChild(8), -1L);
	}
	
	public long getPageCount()
	{
		return getUnsigned(getChild(9), -1L);
	}
	
	public String getTemplate()
	{
		return getString(getChild(10), "");
	}
	
	public long getRevision()
	{
		return getInteger(getChild(11), -1L);
	}
	
	public String getComments()
	{
		return getString(getChild(12), "");
	}
	
	public String getName()
	{
		// The name is stored as octets produced by ByteUtil.encode and read back through
		// ByteUtil.toText, unlike the string children at the other indexes.
		AmqpValue name = getChild(1);
		if(name==null||name.getTag()==0x40) { return ""; }
		else { return ByteUtil.toText(getOctets(name)); }
	}
	
	public void setDisplayValue(String displayValue)
	{
		// An empty or null value clears index 0, so getDisplayValue then returns "".
		AmqpValue gDisplayValue = ByteUtil.isNullOrEmpty(displayValue)?null:createString(displayValue);
		setChild(gDisplayValue, 0);
	}

	public void setName(String name)
	{
		AmqpValue gName = ByteUtil.isNullOrEmpty(name)?null:createOctets(ByteUtil.encode(name));
		setChild(gName, 1);
	}

	public void setTitle(String title)
	{
		AmqpValue gTitle = ByteUtil.isNullOrEmpty(title)?null:createString(title);
		setChild(gTitle, 2);
	}
	
	public void setSubject(String subject)
	{
		AmqpValue gSubject = ByteUtil.isNullOrEmpty(subject)?null:createString(subject);
		setChild(gSubject, 3);
	}
	
	public void setAuthor(String author)
	{
		AmqpValue gAuthor = ByteUtil.isNullOrEmpty(author)?null:createString(author);
		setChild(gAuthor, 4);
	}
	
	public void setKeywords(String keywords)
	{
		AmqpValue gKeywords = ByteUtil.isNullOrEmpty(keywords)?null:createString(keywords);
		setChild(gKeywords, 5);
	}
	
	public void setCreated(String created)
	{
		AmqpValue gCreated = ByteUtil.isNullOrEmpty(created)?null:createDateString(created);
		setChild(gCreated, 6);
	}
	
	public void setModified(String modified)
	{
		AmqpValue gModified = ByteUtil.isNullOrEmpty(modified)?null:createDateString(modified);
		setChild(gModified, 7);
	}
	
	public void setSize(long size)
	{
		AmqpValue gSize = (size<0L)?null:createUnsigned(size);
		setChild(gSize, 8);
	}
	
	public void setPageCount(long pageCount)
	{
		AmqpValue gPageCount = (pageCount<0L)?null:createUnsigned(pageCount);
		setChild(gPageCount, 9);
	}
	
	public void setTemplate(String template)
	{
		AmqpValue gTemplate = ByteUtil.isNullOrEmpty(template)?null:createString(template);
		setChild(gTemplate, 10);
	}
	
	public void setRevision(long revision)
	{
		// The upper bound is checked before the negative test. So 4294967296 throws code 202,
		// while -5 just clears index 11 and getRevision returns -1.
		if(revision>0xFFFFFFFFL)
			throw new ProtocolException(202, "The maximum valid GroupSequence is 4294967295.");
			
		AmqpValue gRevision = (revision<0L)?null:createInteger(revision);
		setChild(gRevision, 11);
	}
	
	public void setComments(String comments)
	{
		AmqpValue gComments = ByteUtil.isNullOrEmpty(comments)?null:createString(comments);
		setChild(gComments, 12);
	}
}
