/*
 * Holds one typed value together with optional header, details and key/value pair records, and
 * converts it to and from an encoded byte form. parse rebuilds the records by joining the data of
 * the frames added with addChild and sorting each decoded item by its descriptor. getBytes encodes
 * header, details, pairs and value in that order and caches the result, which readBytes hands out
 * in slices. Property setters create the details or header record on first write, and
 * checkEditable refuses them once an edit state is set. getValue and setValue exchange the value
 * as text according to valueType, with type 19 carried as JSON.
 */
package JalraTor;

import java.util.Vector;

public class TypedValue extends ElementBase
{
	private String name;
	/**
	 * Cache filled by the first getBytes call; setters don't refresh it, only reset clears it.
	 */
	private byte[] encodedBytes = null;
	/**
	 * Position in encodedBytes of the next byte readBytes returns; only reset puts it back to
	 * zero.
	 */
	private int readOffset = 0;
	private AmqpConnection session = null;
	private AmqpSession connection = null;
	private AmqpLink context = null;
	private int flags = 0;
	/**
	 * Frames whose data parse joins and decodes, in the order they were added.
	 */
	private Vector children = new Vector<>();
	private ExtensionHeader header = null;
	/**
	 * Items kept by parse for descriptors 113 and 114; serialize does not write them.
	 */
	private AmqpValue typeRecord = null;
	private AmqpValue extraRecord = null;
	private GroupRecord details = null;
	private PairList pairs = null;
	private AmqpValue value = null;
	private AmqpValue tag = null;
	private boolean dirty = false;
	private long timestamp = 0;
	/**
	 * Selects how getValue and setValue convert between text and value; set by parse through
	 * mapTypeCode or by setValueType, and 0 after reset.
	 */
	private int valueType = 0;
	private boolean enabled = true;
	private int editState = 0;
	/**
	 * deliveryId, state, settled and remoteSettled are not touched by reset or copyFrom.
	 */
	private long deliveryId = 0;
	private int state = 0;
	private boolean settled = false;
	private boolean remoteSettled = false;

	/**
	 * Each details getter returns 0 or "" while no details record exists; the header getters have
	 * their own defaults.
	 */
	public long getSize()
	{
		return (details == null) ? 0 : details.getSize();
	}

	public String getFileName()
	{
		return (details == null) ? "" : details.getName();
	}

	public String getContentType()
	{
		// Reads the created field, which setContentType writes and serialize clears unless
		// valueType is 16.
		return (details == null) ? "" : details.getCreated();
	}

	public String getDescription()
	{
		return (details == null) ? "" : details.getKeywords();
	}

	public long getModifiedTime()
	{
		return (details == null) ? 0 : details.getPageCount();
	}

	public String getEtag()
	{
		return (details == null) ? "" : details.getTemplate();
	}

	public String getName()
	{
		return name;
	}

	public String getDisplayValue()
	{
		// The details record formats the value itself; isSessionOpen supplies the JSON style flag.
		return (details == null) ? "" : details.getDisplayValue(isSessionOpen());
	}

	public String getLocation()
	{
		// Reads the author field, which setCreator writes; setLocation writes keywords, which
		// getDescription reads.
		return (details == null) ? "" : details.getAuthor();
	}

	public String getOwner()
	{
		return (details == null) ? "" : details.getComments();
	}

	/**
	 * Reads subject, the same field getNamespace reads and setNamespace writes.
	 */
	public String getCreator()
	{
		return (details == null) ? "" : details.getSubject();
	}

	public String getTitle()
	{
		return (details == null) ? "" : details.getTitle();
	}

	public String getNamespace()
	{
		return (details == null) ? "" : details.getSubject();
	}

	public long getPropertyCount()
	{
		return (header == null) ? 0 : header.getPropertyCount();
	}

	public boolean isHidden()
	{
		return (header == null) ? false : header.isHidden();
	}

	public boolean isReadOnly()
	{
		return (header == null) ? false : header.isReadOnly();
	}

	public long getCreationTime()
	{
		return (details == null) ? 0 : details.getRevision();
	}

	public long getRevisionNumber()
	{
		return (header == null) ? -1 : header.getRevisionNumber();
	}

	/**
	 * Defaults to 4 without a header, while getRevisionNumber defaults to -1 and the other header
	 * getters to 0 or false.
	 */
	public int getDepth()
	{
		return (header == null) ? 4 : header.getDepth();
	}

	// Specifies whether this item is enabled.
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Each details or header setter calls checkEditable first, then creates the record on first
	 * use so the matching getter sees the value.
	 */
	public void setSize(long value)
	{
		checkEditable();
		if (details == null)
		{
			details = new GroupRecord();
		}
		details.setSize(value);
	}

	/**
	 * Writes the modified field, which getContentEncoding reads; getFileName reads the name field,
	 * which no setter in this class writes.
	 */
	public void setFileName(String value)
	{
		checkEditable();
		if (details == null)
		{
			details = new GroupRecord();
		}
		details.setModified(value);
	}

	public void setContentType(String value)
	{
		checkEditable();
		if (details == null)
		{
			details = new GroupRecord();
		}
		details.setCreated(value);
	}

	public void setDescription(String value)
	{
		checkEditable();
		if (details == null)
		{
			details = new GroupRecord();
		}
		details.setKeywords(value);
	}

	public void setModifiedTime(long value)
	{
		checkEditable();
		if (details == null)
		{
			details = new GroupRecord();
		}
		details.setPageCount(value);
	}

	public void setEtag(String value)
	{
		checkEditable();
		if (details == null)
		{
			details = new GroupRecord();
		}
		details.setTemplate(value);
	}

	public void setTitle(String value)
	{
		checkEditable();
		if (details == null)
		{
			details = new GroupRecord();
		}
		details.setTitle(value);
	}

	public void setLocation(String value)
	{
		checkEditable();
		if (details == null)
		{
			details = new GroupRecord();
		}
		details.setKeywords(value);
	}

	public void setOwner(String value)
	{
		checkEditable();
		if (details == null)
		{
			details = new GroupRecord();
		}
		details.setComments(value);
	}

	public void setCreator(String value)
	{
		checkEditable();
		if (details == null)
		{
			details = new GroupRecord();
		}
		details.setAuthor(value);
	}

	public void setNamespace(String value)
	{
		checkEditable();
		if (details == null)
		{
			details = new GroupRecord();
		}
		details.setSubject(value);
	}

	/**
	 * Writes title, the same field setTitle writes and getTitle reads.
	 */
	public void setDisplayName(String value)
	{
		checkEditable();
		if (details == null)
		{
			details = new GroupRecord();
		}
		details.setTitle(value);
	}

	public void setCreationTime(long value)
	{
		checkEditable();
		if (details == null)
		{
			details = new GroupRecord();
		}
		details.setRevision(value);
	}

	public void setRevisionNumber(long value)
	{
		checkEditable();
		if (header == null)
		{
			header = new ExtensionHeader();
		}
		header.setRevisionNumber(value);
	}

	public void setHidden(boolean value)
	{
		checkEditable();
		if (header == null)
		{
			header = new ExtensionHeader();
		}
		header.setHidden(value);
	}

	public void setReadOnly(boolean value)
	{
		checkEditable();
		if (header == null)
		{
			header = new ExtensionHeader();
		}
		header.setReadOnly(value);
	}

	public void setDepth(long value)
	{
		checkEditable();
		if (header == null)
		{
			header = new ExtensionHeader();
		}
		header.setDepth(value);
	}

	// The header flags.
	public void setHeaderFlags(int flags)
	{
		checkEditable();
		if (header == null)
		{
			header = new ExtensionHeader();
		}
		header.setFlags(flags);
	}

	// Specifies whether this item is enabled.
	public void setEnabled(boolean value)
	{
		enabled = value;
	}

	// Sets the edit state: 1 marks an outgoing, 2 an incoming message.
	public void setEditState(int value)
	{
		editState = value;
	}

	/**
	 * Picks the text encoding for a binary value. With the connection's decode option on, a
	 * charset in the content type wins: utf-8 gives utf8, iso-8859 gives 8bit, and any other
	 * reports error 202 through the connection and leaves the encoding empty. Without a charset
	 * the connection's binary message encoding is used, lowercased. For example "text/plain;
	 * charset=UTF-8" lowercases to contain utf-8 and decodes as UTF-8. Any other encoding falls
	 * back to bytesToString. The session field is read here without a null check, so setConnection
	 * must come first.
	 */
	private String decodeBytes(byte[] bytes)
	{
		String encoding = "";
		if (session.isDecodeBinaryMessage())
		{
			boolean charSetFound = false;
			if (!ByteUtil.isNullOrEmpty(getContentType()))
			{
				String tmpContentType = getContentType().toLowerCase();
				if (tmpContentType.contains("charset"))
				{
					charSetFound = true;
					if (tmpContentType.contains("utf-8"))
					{
						encoding = "utf8";
					}
					else if (tmpContentType.contains("iso-8859"))
					{
						encoding = "8bit";
					}
					else
					{
						session.fireError(202, "Unsupported charset in the Content-Type: " + this.getContentType());
					}

				}
			}
			if (!charSetFound)
			{
				encoding = session.getBinaryMessageEncoding().toLowerCase();
			}
		}
		if (ByteUtil.stringEquals("utf8", encoding))
		{
			return ByteUtil.decodeUtf8(bytes);
		}
		else if (ByteUtil.stringEquals("8bit", encoding))
		{
			return ByteUtil.decode8Bit(bytes);
		}
		return ByteUtil.bytesToString(bytes);
	}

	/**
	 * A missing value gives "" whatever the type; otherwise integers print in decimal, decimal
	 * (12) turns its bytes into text, binary (16) goes through decodeBytes and type 19 is rendered
	 * as JSON.
	 */
	public String getValue()
	{
		if (value == null)
		{
			return "";
		}
		// Value type codes are the ones produced by mapTypeCode.
		switch (valueType)
		{
			case 0:
				return "";
			case 1:
				return value.getBoolean() ? "true" : "false";
			case 2:
				return "" + value.getUByte();
			case 3:
				return "" + value.getUShort();
			case 4:
				return "" + value.getUInt();
			case 5:
				return "" + value.getULong();
			case 6:
				return "" + value.getByte();
			case 7:
				return "" + value.getShort();
			case 8:
				return "" + value.getInt();
			case 9:
				return "" + value.getLong();
			case 10:
				return "" + value.getFloat();
			case 11:
				return "" + value.getDouble();
			case 12:
				return ByteUtil.bytesToString(value.getDecimal());
			case 13:
				return "" + value.getChar();
			case 14:
				return "" + value.getTimestamp();
			case 15:
				return value.getUuid();
			case 16:
			{
				return decodeBytes(value.getBinary());
			}
			case 17:
				return value.getString();
			case 18:
				return value.getSymbol();
			case 19:
				return getJsonDescriptor();
		}
		throw new ProtocolException(202, "Invalid value type.");
	}

	/**
	 * Parses the text according to valueType and stores a new item built by createTypedCopy; type
	 * 0 ignores the text and stores a null, and type 19 goes through setRawText.
	 */
	public void setValue(String value)
	{
		checkEditable();
		switch (valueType)
		{
			case 0:
				this.value = createTypedCopy(AmqpValue.createNull());
				break;
			case 1:
				this.value = createTypedCopy(AmqpValue.createBoolean(parseBoolean(value)));
				break;
			case 2:
				// Integer types other than 5 parse with ByteUtil.toLong and keep only the low
				// bits: "300" becomes 300 & 0xFF = 44 here, and for type 6 "200" keeps 200 and
				// casts to byte -56.
				this.value = createTypedCopy(AmqpValue.createUByte((int)(ByteUtil.toLong(value) & 0xFF)));
				break;
			case 3:
				this.value = createTypedCopy(AmqpValue.createUShort((int)(ByteUtil.toLong(value) & 0xFFFF)));
				break;
			case 4:
				this.value = createTypedCopy(AmqpValue.createUInt(ByteUtil.toLong(value) & 0xFFFFFFFFL));
				break;
			case 5:
				// Unsigned 64-bit text uses parseLong, which also accepts values above
				// Long.MAX_VALUE.
				this.value = createTypedCopy(AmqpValue.createULong(parseLong(value)));
				break;
			case 6:
				this.value = createTypedCopy(AmqpValue.createByte((byte)(ByteUtil.toLong(value) & 0xFF)));
				break;
			case 7:
				this.value = createTypedCopy(AmqpValue.createShort((short)(ByteUtil.toLong(value) & 0xFFFF)));
				break;
			case 8:
				this.value = createTypedCopy(AmqpValue.createInt((int)(ByteUtil.toLong(value) & 0xFFFFFFFFL)));
				break;
			case 9:
				this.value = createTypedCopy(AmqpValue.createLong(ByteUtil.toLong(value)));
				break;
			case 10:
				this.value = createTypedCopy(AmqpValue.createFloat(parseFloat(value)));
				break;
			case 11:
				this.value = createTypedCopy(AmqpValue.createDouble(parseDouble(value)));
				break;
			case 12:
				this.value = createTypedCopy(AmqpValue.createDecimal(ByteUtil.stringToBytes(value)));
				break;
			case 13:
				// Takes only the first character, so an empty string throws.
				this.value = createTypedCopy(AmqpValue.createChar(value.charAt(0)));
				break;
			case 14:
				this.value = createTypedCopy(AmqpValue.createTimestamp(ByteUtil.toLong(value)));
				break;
			case 15:
				this.value = createTypedCopy(AmqpValue.createUuid(value));
				break;
			case 16:
				this.value = createTypedCopy(AmqpValue.createBinary(ByteUtil.stringToBytes(value)));
				break;
			case 17:
				this.value = createTypedCopy(AmqpValue.createString(value));
				break;
			case 18:
				this.value = createTypedCopy(AmqpValue.createSymbol(value));
				break;
			case 19:
			{
				this.setRawText(value);
				break;
			}
			default:
				throw new ProtocolException(202, "Invalid value type.");
		}
	}

	// The value type code.
	public int getValueType()
	{
		return this.valueType;
	}

	// Sets the value type code; valid codes are 0 to 19.
	public void setValueType(int type)
	{
		if (type < 0 || type > 19)
		{
			throw new ProtocolException(202, "Invalid value type.");
		}
		this.valueType = type;
	}

	// Returns the current value as JSON with the type descriptor removed.
	public String getJsonDescriptor()
	{
		// value must be non-null here; getValue checks that before it reaches type 19.
		return stripDescriptor(value.toJson(this.isSessionOpen()));
	}

	// Sets the current value from a JSON encoded string.
	public void setRawText(String data)
	{
		// Builds a fresh item from the JSON after toJsonDescriptor adds the descriptor object;
		// valueType stays unchanged and there is no checkEditable call.
		value = new AmqpValue();
		String fixedValue = toJsonDescriptor(data);
		value.loadJson(fixedValue);
	}

	public TypedValue()
	{
		// A new object starts in the state reset leaves.
		reset();
	}

	// Gets the session this value is associated with.
	public AmqpSession getSession()
	{
		return connection;
	}

	// Gets the context this value is associated with.
	public AmqpLink getContext()
	{
		return context;
	}

	// Sets the connection this value is associated with.
	public void setConnection(AmqpConnection session)
	{
		this.session = session;
	}

	// Sets the session this value is associated with.
	public void setSession(AmqpSession connection)
	{
		this.connection = connection;
	}

	// Sets the context this value is associated with.
	public void setContext(AmqpLink context)
	{
		this.context = context;
	}

	// Sets the options for this typed value.
	public void setOptions(int options)
	{
		this.flags = options;
	}

	public AmqpFrame getChild(int i)
	{
		return (AmqpFrame) children.get(i);
	}

	public void addChild(AmqpFrame child)
	{
		children.add(child);
	}

	public int getChildCount()
	{
		return children.size();
	}

	public void setDirty(boolean value)
	{
		dirty = value;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long value)
	{
		timestamp = value;
	}

	/**
	 * True with no connection object, otherwise the connection's simplified JSON option.
	 */
	public boolean isSessionOpen()
	{
		return (session == null) ? true : session.isSimplifiedJsonFormat();
	}

	/*
	 * Copies the state of the provided TypedValue; the child list is shared.
	 */
	public void copyFrom(TypedValue source)
	{
		// Header, details, pairs and value are copied into new objects, but a part that is null in
		// the source leaves this object's own part in place. Connection, session and context
		// references are shared. encodedBytes, readOffset, editState and the items kept for
		// descriptors 113, 114 and 120 stay as they were here.
		this.name = source.name;
		if (source.header != null)
		{
			this.header = new ExtensionHeader();
			this.header.assign(source.header);
		}
		if (source.details != null)
		{
			this.details = new GroupRecord();
			this.details.assign(source.details);
		}
		if (source.pairs != null)
		{
			this.pairs = new PairList();
			this.pairs.assign(source.pairs);
		}
		if (source.value != null)
		{
			this.value = source.value.copy();
		}
		this.enabled = source.enabled;
		this.session = source.session;
		this.flags = source.flags;
		this.connection = source.connection;
		this.context = source.context;
		this.children = source.children;
		this.dirty = source.dirty;
		this.timestamp = source.timestamp;
		this.valueType = source.valueType;
		this.enabled = source.enabled;
	}

	/**
	 * The child list gets a fresh Vector, so a list shared through copyFrom is left alone.
	 */
	public void reset()
	{

		// Asn1 members for easy access during de/serialization.
		this.header = null;
		typeRecord = null;
		extraRecord = null;
		details = null;
		pairs = null;
		value = null;
		tag = null;

		this.name = "";

		// Current encoded byte array and read offset.
		this.encodedBytes = null;
		this.readOffset = 0;

		// General connection information.
		this.connection = null;
		this.context = null;
		this.flags = 0;
		this.children = new Vector<>();
		dirty = false;
		timestamp = 0;
		valueType = 0;
		enabled = true;
		editState = 0;
		session = null;
	}

	/**
	 * Each record is written only when present. Unless valueType is 16, the created and modified
	 * fields of details are set to null first, and that change stays on details for later reads.
	 */
	private byte[] serialize()
	{
		PacketBuffer3 buffer = new PacketBuffer3();
		if (header != null)
		{
			buffer.writeBytes(header.encode());
		}
		if (details != null)
		{
			if (this.valueType != 16)
			{
				details.setCreated(null);
				details.setModified(null);
			}
			buffer.writeBytes(details.encode());
		}
		if (pairs != null)
		{
			buffer.writeBytes(pairs.encode());
		}
		if (value != null)
		{
			buffer.writeBytes(value.encode());
		}
		return buffer.toArray();
	}

	public int getOffset()
	{
		return readOffset;
	}

	public byte[] getBytes()
	{
		// getLength, getRemaining and readBytes all pass through here, so the cache exists before
		// readBytes copies from it.
		if (encodedBytes == null)
		{
			encodedBytes = serialize();
		}
		return encodedBytes;
	}

	public long getLength()
	{
		return getBytes().length;
	}

	public long getRemaining()
	{
		return getLength() - readOffset;
	}

	/**
	 * The second argument caps how many bytes are copied, and copying always starts at buffer[0].
	 * With 10 encoded bytes and a cap of 4, successive calls return 4, 4, 2 and then -1.
	 */
	public int readBytes(byte[] buffer, int offset)
	{
		if (getRemaining() <= 0)
		{
			return -1;
		}
		int readAmount = (int) ((getRemaining() > offset) ? offset : getRemaining());
		System.arraycopy(encodedBytes, readOffset, buffer, 0, readAmount);
		readOffset += readAmount;
		return readAmount;
	}

	/**
	 * Children must be added first; their data is joined in order and decoded item by item until
	 * none remains. Descriptor 112 fills header, 113 and 114 are kept as is, 115 fills details,
	 * 116 fills pairs, 117 to 119 become the value with valueType from mapTypeCode, and 120 is
	 * kept as tag. A repeated descriptor replaces the earlier item. Any other descriptor throws
	 * error 601, with records already read staying assigned. encodedBytes is not cleared.
	 */
	public void parse()
	{
		PacketBuffer3 buffer = new PacketBuffer3();
		for (int i = 0; i < this.getChildCount(); ++i)
		{
			buffer.writeBytes(this.getChild(i).getData());
		}

		buffer.rewind();
		while (buffer.remaining() > 0)
		{
			AmqpValue item = new AmqpValue();
			item.decode(buffer);
			long descriptor = item.getDescriptor().getULong();
			if (descriptor == 112L)
			{
				header = new ExtensionHeader();
				header.assign(item);
			}
			else if (descriptor == 113L)
			{
				typeRecord = item;
			}
			else if (descriptor == 114L)
			{
				extraRecord = item;
			}
			else if (descriptor == 115L)
			{
				details = new GroupRecord();
				details.assign(item);
			}
			else if (descriptor == 116L)
			{
				pairs = new PairList();
				pairs.assign(item);
			}
			else if (descriptor == 119L || descriptor == 117L || descriptor == 118L)
			{
				value = item;
				valueType = mapTypeCode(item);
			}
			else if (descriptor == 120L)
			{
				tag = item;
			}
			else
			{
				throw new ProtocolException(601, "Malformed data.");
			}
		}
	}

	/**
	 * pairs holds keys and values alternately, so the result has the same length, with keys in
	 * even slots and value text in odd slots. Null becomes "(null)", numbers, booleans and
	 * timestamps print in decimal, and anything else is read as a string; if that throws
	 * ProtocolException, its message fills the slot. Key "a" with uint 5 gives {"a", "5"}.
	 */
	public String[] getPairs()
	{
		if (pairs == null)
		{
			return new String[0];
		}
		String[] result = new String[pairs.getCount()];
		for (int i = 0; i < pairs.getCount(); i += 2)
		{
			result[i] = pairs.getItem(i).getString();
			AmqpValue value = pairs.getItem(i + 1);
			if (value.isNull())
			{
				result[i + 1] = "(null)";
			}
			else if (value.isBoolean())
			{
				result[i + 1] = "" + value.getBoolean();
			}
			else if (value.isUByte())
			{
				result[i + 1] = "" + value.getUByte();
			}
			else if (value.isUShort())
			{
				result[i + 1] = "" + value.getUShort();
			}
			else if (value.isUInt())
			{
				result[i + 1] = "" + value.getUInt();
			}
			else if (value.isULong())
			{
				result[i + 1] = "" + value.getULong();
			}
			else if (value.isByte())
			{
				result[i + 1] = "" + value.getByte();
			}
			else if (value.isShort())
			{
				result[i + 1] = "" + value.getShort();
			}
			else if (value.isInt())
			{
				result[i + 1] = "" + value.getInt();
			}
			else if (value.isLong())
			{
				result[i + 1] = "" + value.getLong();
			}
			else if (value.isTimestamp())
			{
				result[i + 1] = "" + value.getTimestamp();
			}
			else
			{
				try
				{
					result[i + 1] = pairs.getItem(i + 1).getString();
				}
				catch (ProtocolException protocolExp)
				{
					result[i + 1] = protocolExp.getMessage();
				}
			}
		}
		return result;
	}

	/**
	 * Takes keys and values alternately; null or an empty array drops the pairs record so
	 * serialize writes none. There is no checkEditable call.
	 */
	public void setPairs(String[] pairs)
	{
		if (pairs == null || pairs.length == 0)
		{
			this.pairs = null;
		}
		else
		{
			this.pairs = new PairList();
			for (int i = 0; i < pairs.length; i += 2)
			{
				this.pairs.setEntry(pairs[i], pairs[i + 1]);
			}
		}
	}

	/**
	 * Each CRLF-separated line is split at "=" into key and value, so "a=1\r\nb=2" becomes
	 * {"a","1","b","2"} before setPairs.
	 */
	public void setPairsFromText(String data)
	{
		String[] tmpPairs = ByteUtil.split(data, "\r\n", true, false);
		String[] pairs = new String[(tmpPairs.length * 2)];
		for (int i = 0; i < tmpPairs.length; i += 1)
		{
			String[] innerPair = ByteUtil.split(tmpPairs[i], "=", true, false);
			pairs[(2 * i)] = innerPair[0];
			pairs[(2 * i) + 1] = innerPair[1];
		}
		setPairs(pairs);
	}

	/**
	 * Without a descriptor element the JSON is returned unchanged. With a descriptor but no type,
	 * only the text of the value element is returned. With both, the descriptor's subtree text and
	 * the comma after it are cut out of the original string.
	 */
	private String stripDescriptor(String descriptor)
	{
		JsonWriter parser = new JsonWriter(null, new Object());
		parser.setBuildDom(true);
		parser.setInputData(descriptor);
		parser.parse();
		if (parser.hasXPath("/json/descriptor"))
		{
			if (!parser.hasXPath("/json/type"))
			{
				parser.setXPath("/json/value");
				return parser.getXText();
			}
			else
			{
				parser.setXPath("/json/descriptor");
				String type = parser.getXSubTree();
				int position = descriptor.indexOf(type + ",");
				String prefix = descriptor.substring(0, position);
				String suffix = descriptor.substring(position + type.length() + 1);
				return prefix + suffix;
			}
		}
		else
		{
			return descriptor;
		}
	}

	/**
	 * Input with a type element keeps its type and value under descriptor 118 for list, 117 for
	 * binary and 119 otherwise. Input without one must be a bare JSON null, boolean or string,
	 * written under descriptor 119 with that type name; any other root throws error 202.
	 */
	private String toJsonDescriptor(String data)
	{
		JsonWriter parser = new JsonWriter(null, new Object());
		parser.config("ShowXTextForComplexElement=true");
		parser.setBuildDom(true);
		parser.setInputData(data);
		parser.parse();
		JsonWriter writer = new JsonWriter(null, new Object());
		writer.startObject();
		if (parser.tryXPath("json/type"))
		{
			String type = parser.getXText();
			if (type.equals("list"))
			{
				writeTypeDescriptor(writer, 118L);
			}
			else if (type.equals("binary"))
			{
				writeTypeDescriptor(writer, 117L);
			}
			else
			{
				writeTypeDescriptor(writer, 119L);
			}
			writer.putProperty("type", type, 6);
			parser.setXPath("/json/value");
			writer.putProperty("value", parser.getXText(), 6);
		}
		else
		{
			writeTypeDescriptor(writer, 119L);
			parser.setXPath("/");
			int qtype = parser.getXElementType();
			if (qtype == 5)
			{
				writeTypedValue(writer, "null", "null", 5);
			}
			else if (qtype == 4)
			{
				writeTypedValue(writer, "boolean", data, 4);
			}
			else if (qtype == 2)
			{
				writeTypedValue(writer, "string", data, 6);
			}
			else
			{
				throw new ProtocolException(202, "Invalid JSON.");
			}
		}
		writer.endObject();
		return writer.getOutputData();
	}

	/**
	 * The descriptor is a nested ulong object built by its own writer and stored as a single
	 * property of the target.
	 */
	private void writeTypeDescriptor(JsonWriter target, long type)
	{
		JsonWriter writer = new JsonWriter(null, new Object());
		writer.startObject();
		writer.putProperty("type", "ulong", 2);
		writer.putProperty("value", type + "", 3);
		writer.endObject();
		target.putProperty("descriptor", writer.getOutputData(), 6);
	}

	private void writeTypedValue(JsonWriter writer, String type, String value, int valueType)
	{
		writer.putProperty("type", type, 2);
		writer.putProperty("value", value, valueType);
	}

	/**
	 * Guards setValue and the details, header and message id setters; setPairs, setRawText,
	 * setValueType and the plain flag setters skip it and still work after an edit state is set.
	 */
	private void checkEditable()
	{
		if (editState == 1)
		{
			throw new ProtocolException(605, "Outgoing messages cannot be edited.");
		}
		if (editState == 2)
		{
			throw new ProtocolException(605, "Incoming messages cannot be edited.");
		}
	}
	/**
	 * Rebuilds the item under descriptor 119 with its type code and raw value, so every value
	 * setValue stores outside type 19 carries descriptor 119.
	 */
	private AmqpValue createTypedCopy(AmqpValue item)
	{
		AmqpValue result = new AmqpValue();
		result.setDescriptor(AmqpValue.createULong(119L));
		result.setTypeCode(item.getTypeCode());
		result.setRawValue(item.getRawValue());
		return result;
	}
	private float parseFloat(String value)
	{
		return Float.parseFloat(value);
	}

	private double parseDouble(String value)
	{
		return Double.parseDouble(value);
	}

	private boolean parseBoolean(String value)
	{
		return Boolean.parseBoolean(value);
	}
	// Parses values with more than 18 digits in two steps so they still fit the unsigned range.
	private long parseLong(String value)
	{
		if (ByteUtil.isNullOrEmpty(value))
		{
			return 0L;
		}
		int digitCount = value.length();
		if (digitCount <= 18)
		{
			return Long.parseLong(value);
		}
		return (Long.parseLong(value.substring(0, digitCount - 1)) * 10) + (value.charAt(digitCount - 1) - '0');
	}
	// Maps an encoded type code to a value type code (0 to 19).
	private int mapTypeCode(AmqpValue item)
	{
		switch (item.getTypeCode())
		{
			case 64:
				return 0;
			case 65:
			case 66:
			case 86:
				return 1;
			case 67:
			case 82:
			case 112:
				return 4;
			case 68:
			case 83:
			case 128:
				return 5;
			case 80:
				return 2;
			case 81:
				return 6;
			case 84:
			case 113:
				return 8;
			case 85:
			case 129:
				return 9;
			case 96:
				return 3;
			case 97:
				return 7;
			case 114:
				return 10;
			case 115:
				return 13;
			case 116:
			case 132:
			case 148:
				return 12;
			case 130:
				return 11;
			case 131:
				return 14;
			case 152:
				return 15;
			case 160:
			case 176:
				return 16;
			case 161:
			case 177:
				return 17;
			case 163:
			case 179:
				return 18;
			default:
				return 19;
		}
	}

	/**
	 * Reads modified, which setFileName writes and serialize clears unless valueType is 16.
	 */
	public String getContentEncoding()
	{
		return (details == null) ? "" : details.getModified();
	}

	// The message id is the first field of the properties section.
	public String getMessageId()
	{
		return getDisplayValue();
	}

	/**
	 * Writes the display value that getMessageId reads back through getDisplayValue.
	 */
	public void setMessageId(String value)
	{
		checkEditable();
		if (details == null)
		{
			details = new GroupRecord();
		}
		details.setDisplayValue(value);
	}

	public long getDeliveryId()
	{
		return deliveryId;
	}

	public void setDeliveryId(long value)
	{
		deliveryId = value;
	}

	// The delivery state: 1 once all its transfers are sent, 2 once the peer has settled it.
	public void setState(int value)
	{
		state = value;
	}

	// An outgoing delivery that is settled before it is sent is presettled.
	public boolean isPresettled()
	{
		return settled;
	}

	public void setSettled(boolean value)
	{
		settled = value;
	}

	public boolean isRemoteSettled()
	{
		return remoteSettled;
	}

	public void setRemoteSettled(boolean value)
	{
		remoteSettled = value;
	}
}
