package JalraTor;

import java.io.InputStream;

/**
 * The EdiDocument class represents an EDIDocument object.
 */
public class EdiDocument implements ReplicateLogger
{
	/**
	 * Represents the scope for parsing EDI documents as a single transaction.
	 */
	public static final int SCOPE_ENTIRE_DOCUMENT = 0;

	/**
	 * Represents the scope for parsing EDI documents as a single grouping of structures
	 * with associated headers and footers contained in an interchange envelope.
	 */
	public static final int SCOPE_INTERCHANGE = 1;

	/**
	 * Represents the scope for parsing EDI documents as a single document containing
	 * headers and a footer contained in an interchange envelope. 
	 */
	public static final int SCOPE_TRANSACTION = 2;

	/**
	 * Represents the scope for parsing EDI documents as indicated 
	 * by interchange envelopes inside the document. 
	 */
	public static final int SCOPE_NONE = 3;

	/**
	 * Represents an automatically detected EDI document type.
	 */
	public static final int TYPE_AUTOMATIC = 0;

	/**
	 * Represents a binary EDI document.
	 */
	public static final int TYPE_BINARY = 1;

	/**
	 * Represents a BizTalk EDI document.
	 */
	public static final int TYPE_BIZ_TALK = 2;

	/**
	 * Represents an SEF EDI document.
	 */
	public static final int TYPE_SEF = 3;

	/**
	 * Represents a BOTS EDI document. 
	 */
	public static final int TYPE_BOTS = 4;
	
	/**
	 * Represents a Altova EDI document. 
	 */
	public static final int TYPE_ALTOVA = 5;

	/**
	 * Represents a JSON EDI document. 
	 */
	public static final int TYPE_JSON = 6;

	/**
	 * Represents no EDI level.
	 */
	public static final int LEVEL_NONE = 0;

	/**
	 * Represents the EDI level that precedes the functional group.
	 */
	public static final int LEVEL_INTERCHANGE = 1;

	/**
	 * Represents a functional grouping of document structures. 
	 */
	public static final int LEVEL_FUNCTIONAL_GROUP = 2;

	/**
	 * Represents a single structure performed within a grouping of structures.
	 */
	public static final int LEVEL_TRANSACTION = 3;

	/**
	 * Represents a location in the interchange envelope preceding the group structures. 
	 */
	public static final int LEVEL_INTERCHANGE_HEADER = 4;

	/**
	 * Represents a location in the interchange header containing the header information for 
	 * the group of structures. 
	 */
	public static final int LEVEL_FUNCTIONAL_GROUP_HEADER = 5;

	/**
	 * Represents a location in the group header containing the header information for 
	 * the structures.
	 */
	public static final int LEVEL_TRANSACTION_HEADER = 6;

	/**
	 * Represents a single segment in the EDI document.
	 */
	public static final int LEVEL_TRANSACTION_SEGMENT = 7;

	/**
	 * Represents a series of EDI elements that occur more than once in an EDI structure.
	 */
	public static final int LEVEL_TRANSACTION_LOOP = 8;

	/**
	 * Represents a location in the structure containing the footer information. 
	 */
	public static final int LEVEL_TRANSACTION_FOOTER = 9;

	/**
	 * Represents a location in the grouping of the structure containing the footer information. 
	 */
	public static final int LEVEL_FUNCTIONAL_GROUP_FOOTER = 10;

	/**
	 * Represents a location in the interchange structure containing the footer information. 
	 */
	public static final int LEVEL_INTERCHANGE_FOOTER = 11;

	/**
	 * Engine that holds the document state; every public accessor delegates to it.
	 */
	private DefaultBuffer engine = null;
	private MetadataWriter2 listener = null;

	public EdiDocument() 
	{ 
		this(null);
	}

	/**
	 * Creates an EdiDocument that forwards its events to the given listener.
	 */
	public EdiDocument(MetadataWriter2 listener)
	{ 
		this(listener, null);
	}
	/**
	 * When builder is null the document itself serves as the builder passed to the engine.
	 */
	public EdiDocument(MetadataWriter2 listener, Object builder)
	{ 

		this.listener = listener;

		try 
		{
			// This document is passed as the engine's callback, so engine events reach the write
			// methods below and from there the listener.
			engine = new DefaultBuffer(this, builder == null ? this : builder);
			// The initializing flag is set around the default setup and cleared after it, even
			// when a setter throws.
			engine.closed = true;
			engine.validateState(false);
			engine.setScope(EdiDocument.SCOPE_ENTIRE_DOCUMENT);
			engine.setSender("");
			engine.setType(EdiDocument.TYPE_AUTOMATIC);
			engine.setFileName("");
		}
		catch (ProtocolException e)
		{
		}

		engine.closed = false;
	}

	public void setListener(MetadataWriter2 listener) {
		this.listener = listener;
	}

	/**
	 * Gets whether the EDI document is parsed as a single transaction, a single structure 
	 * performed within a grouping of structures, or as a single grouping of structures with 
	 * headers and footers contained in an interchange envelope.
	 * @return An Int.
	 */
	public int getScope()
	{
		return engine.getScope();
	}

	/**
	 * @return A String.
	 */
	public String getScopeName()
	{
		try
		{
			int scope = getScope();
			switch (scope)
			{
			case EdiDocument.SCOPE_ENTIRE_DOCUMENT : return "ENTIRE_DOCUMENT";
			case EdiDocument.SCOPE_INTERCHANGE : return "INTERCHANGE";
			case EdiDocument.SCOPE_TRANSACTION : return "TRANSACTION";
			case EdiDocument.SCOPE_NONE : return "NONE";
			}
			// Reached only when the engine reports a scope outside 0..3.
			throw new ProtocolException("The Enum value " + "'" + scope + "'" + " is invalid.");
		}
		catch (ProtocolException e) 
		{
			// Checked ProtocolException is wrapped in the unchecked ChannelException, the pattern
			// every wrapper in this class follows.
			throw new ChannelException(e);
		}
	}
	/**
	 * Sets whether the EDI document is parsed as a single transaction, a single structure 
	 * performed within a grouping of structures, or as a single grouping of structures with 
	 * headers and footers contained in an interchange envelope.
	 * @param value An Int.
	 * 
	 * Allowed values:
	 *  0 (ENTIRE_DOCUMENT)
	 *  1 (INTERCHANGE)
	 *  2 (TRANSACTION)
	 *  3 (NONE)
	 */
	public void setScope(int value)
	{
		try { engine.setScope(value); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * @param value A String.
	 * 
	 * Allowed values:
	 *  ENTIRE_DOCUMENT
	 *  INTERCHANGE
	 *  TRANSACTION
	 *  NONE
	 */
	public void setScopeName(String value)
	{
		try
		{
			// Null is rejected explicitly, since equalsIgnoreCase would be called on it otherwise.
			if (value == null)
				throw new ProtocolException("The Enum string value can't be null.");

			// Names match case-insensitively, so "interchange" selects SCOPE_INTERCHANGE.
			if (value.equalsIgnoreCase("ENTIRE_DOCUMENT"))
				setScope(EdiDocument.SCOPE_ENTIRE_DOCUMENT);
			else if (value.equalsIgnoreCase("INTERCHANGE"))
				setScope(EdiDocument.SCOPE_INTERCHANGE);
			else if (value.equalsIgnoreCase("TRANSACTION"))
				setScope(EdiDocument.SCOPE_TRANSACTION);
			else if (value.equalsIgnoreCase("NONE"))
				setScope(EdiDocument.SCOPE_NONE);
			else
				throw new ProtocolException("The Enum string value " + "'" + value + "'" + " is invalid.");
		}
		catch (ProtocolException e) 
		{
			throw new ChannelException(e);
		}
	}

	/**
	 * Gets the value for the sender of the EDI document.
	 * @return A String.
	 */
	public String getSender()
	{ return engine.getSender(); }

	/**
	 * Gets the value for the receiver of the EDI document.
	 */
	public String getReceiver()
	{ return engine.getReceiver(); }

	/**
	 * Gets the version of the EDI document.
	 */
	public String getVersion()
	{ return engine.getVersion(); }

	/**
	 * Sets the value for the sender of the EDI document.
	 * @param value A String.
	 */
	public void setSender(String value)
	{
		try { engine.setSender(value); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * Indicates the EDI standard of the document being parsed. 
	 */
	public String getStandard()
	{ return engine.getStandard(); }

	/**
	 * Sets the value for the receiver of the EDI document.
	 * @param value A String.
	 */
	public void setReceiver(String value)
	{
		try { engine.setReceiver(value); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * Gets the time stamp for the EDI document.
	 */
	public long getTimestamp()
	{ return engine.getTimestamp(); }

	/**
	 * Gets the type of EDI document being parsed.
	 * @return An Int.
	 */
	public int getType()
	{ return engine.getType(); }

	/**
	 * @return A String.
	 */
	public String getTypeName()
	{
		try
		{
			int type = getType();
			switch (type)
			{
			case EdiDocument.TYPE_AUTOMATIC : return "AUTOMATIC";
			case EdiDocument.TYPE_BINARY : return "BINARY";
			case EdiDocument.TYPE_BIZ_TALK : return "BIZ_TALK";
			case EdiDocument.TYPE_SEF : return "SEF";
			case EdiDocument.TYPE_BOTS : return "BOTS";
			case EdiDocument.TYPE_ALTOVA : return "ALTOVA";
			case EdiDocument.TYPE_JSON : return "JSON";
			}
			// Reached only when the engine reports a type outside 0..6.
			throw new ProtocolException("The Enum value " + "'" + type + "'" + " is invalid.");
		}
		catch (ProtocolException e) 
		{
			throw new ChannelException(e);
		}
	}
	/**
	 * Sets the type of EDI document being parsed.
	 * @param value An Int.
	 * 
	 * Allowed values:
	 *  0 (AUTOMATIC)
	 *  1 (BINARY)
	 *  2 (BIZ_TALK)
	 *  3 (SEF)
	 *  4 (BOTS)
	 *  5 (ALTOVA)
	 *  6 (JSON)
	 */
	public void setType(int value)
	{
		try { engine.setType(value); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * @param value A String.
	 * 
	 * Allowed values:
	 *  AUTOMATIC
	 *  BINARY
	 *  BIZ_TALK
	 *  SEF
	 *  BOTS
	 *  ALTOVA
	 *  JSON
	 */
	public void setTypeName(String value)
	{
		try
		{
			if (value == null)
				throw new ProtocolException("The Enum string value can't be null.");

			// Type names match case-insensitively; any unknown name throws, wrapped as
			// ChannelException.
			if (value.equalsIgnoreCase("AUTOMATIC"))
				setType(EdiDocument.TYPE_AUTOMATIC);
			else if (value.equalsIgnoreCase("BINARY"))
				setType(EdiDocument.TYPE_BINARY);
			else if (value.equalsIgnoreCase("BIZ_TALK"))
				setType(EdiDocument.TYPE_BIZ_TALK);
			else if (value.equalsIgnoreCase("SEF"))
				setType(EdiDocument.TYPE_SEF);
			else if (value.equalsIgnoreCase("BOTS"))
				setType(EdiDocument.TYPE_BOTS);
			else if (value.equalsIgnoreCase("ALTOVA"))
				setType(EdiDocument.TYPE_ALTOVA);
			else if (value.equalsIgnoreCase("JSON"))
				setType(EdiDocument.TYPE_JSON);
			else
				throw new ProtocolException("The Enum string value " + "'" + value + "'" + " is invalid.");
		}
		catch (ProtocolException e) 
		{
			throw new ChannelException(e);
		}
	}

	/**
	 * Gets the number of the segments in the EDI document.
	 */
	public int getSegmentCount()
	{ return engine.getSegmentCount(); }

	/**
	 * Count of entries in the segment list, which the index-based accessors below read.
	 */
	public int getSegmentSize()
	{ return engine.getSegments().size(); }

	/**
	 * Index-based accessors read the engine segment list directly; an index outside
	 * 0..getSegmentSize()-1 throws ArrayIndexOutOfBoundsException.
	 */
	public int getSegmentChildCount(int index)
	{ return ((ElementField)engine.getSegments().elementAt(index)).getChildCount(); }

	public int getSegmentOccurrence(int index)
	{ return ((ElementField)engine.getSegments().elementAt(index)).getOccurrence(); }

	public void setSegmentOccurrence(int index, int value)
	{
		try { ((ElementField)engine.getSegments().elementAt(index)).setOccurrence(value); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	public String getSegmentChildName(int index)
	{ return ((ElementField)engine.getSegments().elementAt(index)).getCurrentChildName(); }

	public String getSegmentSchemaName(int index)
	{ return ((ElementField)engine.getSegments().elementAt(index)).getSchemaName(); }

	public String getSegmentNamespace(int index)
	{ return ((ElementField)engine.getSegments().elementAt(index)).getNamespace(); }

	public String getSegmentChildTypeName(int index)
	{ return ((ElementField)engine.getSegments().elementAt(index)).getCurrentChildTypeName(); }

	public String getSegmentText(int index)
	{ return ((ElementField)engine.getSegments().elementAt(index)).getCurrentText(); }

	public String getSegmentTypeName(int index)
	{ return ((ElementField)engine.getSegments().elementAt(index)).getTypeName(); }

	public String getSegmentDisplayName(int index)
	{ return ((ElementField)engine.getSegments().elementAt(index)).getDisplayName(); }

	public int getSegmentExtraRepeats(int index)
	{ return ((ElementField)engine.getSegments().elementAt(index)).getExtraRepeats(); }

	public int getSegmentRepeatIndex(int index)
	{ return ((ElementField)engine.getSegments().elementAt(index)).getRepeatIndex(); }

	public void setSegmentRepeatIndex(int index, int value)
	{
		try { ((ElementField)engine.getSegments().elementAt(index)).setRepeatIndex(value); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	public String getSegmentDefinitionPrefix(int index)
	{ return ((ElementField)engine.getSegments().elementAt(index)).getDefinitionPrefix(); }

	public String getSegmentDefinitionNamespace(int index)
	{ return ((ElementField)engine.getSegments().elementAt(index)).getDefinitionNamespace(); }

	public String getSegmentValue(int index)
	{ return ((ElementField)engine.getSegments().elementAt(index)).getValue(); }

	/**
	 * Gets a string that is used as the delimiter between tags.
	 */
	public String getDelimiter()
	{ return engine.getDelimiter(); }

	/**
	 * Sets the name of the file used to refer to the EDI document.
	 * @param value A String.
	 */
	public void setFileName(String value)
	{
		try { engine.setFileName(value); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * Gets the encoding being used to parse the EDI document.
	 */
	public String getEncoding()
	{ return engine.getEncoding(); }

	/**
	 * Gets the current segment index of the EDI document.
	 */
	public int getSegmentIndex()
	{ return engine.getSegmentIndex(); }

	/**
	 * Gets the level for parsing the EDI document.  
	 */
	public int getLevel()
	{ return engine.getLevel(); }

	/**
	 * @return A String.
	 */
	public String getLevelName()
	{
		try
		{
			int level = getLevel();
			switch (level)
			{
			case EdiDocument.LEVEL_NONE : return "NONE";
			case EdiDocument.LEVEL_INTERCHANGE : return "INTERCHANGE";
			case EdiDocument.LEVEL_FUNCTIONAL_GROUP : return "FUNCTIONAL_GROUP";
			case EdiDocument.LEVEL_TRANSACTION : return "TRANSACTION";
			case EdiDocument.LEVEL_INTERCHANGE_HEADER : return "INTERCHANGE_HEADER";
			case EdiDocument.LEVEL_FUNCTIONAL_GROUP_HEADER : return "FUNCTIONAL_GROUP_HEADER";
			case EdiDocument.LEVEL_TRANSACTION_HEADER : return "TRANSACTION_HEADER";
			case EdiDocument.LEVEL_TRANSACTION_SEGMENT : return "TRANSACTION_SEGMENT";
			case EdiDocument.LEVEL_TRANSACTION_LOOP : return "TRANSACTION_LOOP";
			case EdiDocument.LEVEL_TRANSACTION_FOOTER : return "TRANSACTION_FOOTER";
			case EdiDocument.LEVEL_FUNCTIONAL_GROUP_FOOTER : return "FUNCTIONAL_GROUP_FOOTER";
			case EdiDocument.LEVEL_INTERCHANGE_FOOTER : return "INTERCHANGE_FOOTER";
			}
			// Reached only when the engine reports a level outside 0..11.
			throw new ProtocolException("The Enum value " + "'" + level + "'" + " is invalid.");
		}
		catch (ProtocolException e) 
		{
			throw new ChannelException(e);
		}
	}

	/**
	 * Gets the control number of the EDI envelope.  
	 */
	public String getControlNumber()
	{ return engine.getControlNumber(); }

	/**
	 * Gets the group ID of the EDI envelope.
	 */
	public String getGroupId()
	{ return engine.getGroupId(); }

	/**
	 * Sets a property or option with particular semantics defined
	 * by the application.
	 * @param key A String.
	 * @param value A String.
	 */
	public void setProperty(String key, String value)
	{
		try { engine.setProperty(key, value); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * Gets a property or option with particular semantics defined
	 * by the application.
	 * @param key A String.
	 * @return A String.
	 */
	public String getProperty(String key)
	{
		try { return engine.applyConfigProperty(key); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * Gets the transaction ID of the EDI document.
	 */
	public String getTransactionId()
	{
		try { return engine.getTransactionId(); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * Gets the document name of the EDI document.
	 */
	public String getDocumentName()
	{
		try { return engine.getDocumentName(); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * Initializes an EDI document.  
	 */
	public void reset()
	{
		try { engine.reset(); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * Gets a schema for writing and parsing
	 * EDI data in EDI documents.
	 */
	public String getSchemaName()
	{
		try { return engine.getSchemaName(); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * @param name A String.
	 * @return A boolean.
	 */
	public boolean isSet(String name)
	{
		try { return engine.isSet(name); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * Loads the EDI document from the given path.
	 * @param path A String.
	 */
	public void loadFromFile(String path)
	{
		try { engine.loadFromFile(path); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * Initializes the EDI document.  
	 */
	public void open()
	{
		try { engine.open(); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * Closes the EDI document.  
	 */
	public void finish()
	{
		try { engine.finish(); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * Loads the EDI document from the given stream.
	 * @param path An InputStream with the EDI contents.
	 */
	public void loadFromStream(InputStream path)
	{
		try { engine.loadFromStream(path); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * Saves the EDI document using the given stream.
	 * @param path An InputStream.
	 */
	public void saveToStream(InputStream path)
	{
		try { engine.saveToStream(path); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * Checks if a particular feature of the EDI document is supported.
	 * @param name A String
	 * @return A boolean
	 */
	public boolean isSupported(String name)
	{
		try { return engine.isSupported(name); }
		catch (ProtocolException e) { throw new ChannelException(e); }
	}

	/**
	 * Closes the EdiDocument.
	 */
	public void close()
	{
		try
		{
			// Null check lets close run even when engine construction failed.
			if (engine != null)
				engine.toggleClosed();
		}
		catch (ProtocolException e)
		{ throw new ChannelException(e); }
	}


	@Override
	public void onStartElement(String schemaName,
			String name,
			int ordinal,
			String datatype) {

		// Each callback is forwarded only when a listener is set; with none, events are dropped.
		if( listener != null )
			listener.writeColumnInfo(schemaName, name, ordinal, datatype);
	}

	@Override
	public void onStartGroup(String procedureName,
			String schemaName,
			String schemaUsage) {

		if( listener != null )
			listener.writeTableInfo(procedureName, schemaName, schemaUsage);
	}

	@Override
	public void onFinish() {

		if( listener != null )
			listener.flush();
	}

	@Override
	public void onEndElement(String keyName, String unique, int ordinal, String schemaName) {
		if( listener != null )
			listener.writeIndexInfo(keyName, unique, ordinal, schemaName);
	}

	@Override
	public void onError(int level, String message) {
		if( listener != null )
			listener.writeStatus(level, message);
	}

	@Override
	public void onWarning(String schemaLocation, String schemaFeature) {
		if( listener != null )
			listener.writeKey(schemaLocation, schemaFeature);
	}

	@Override
	public void onStartInterchange(String procedureName, String procedureInfo, String procedureType, String schema) {

		if( listener != null )
			listener.writeProcedure(procedureName, procedureInfo, procedureType, schema);
	}

	@Override
	public void onEndGroup(String foreignKeyName, String thisColumn, String foreignTable) {
		if( listener != null )
			listener.writeForeignKey(foreignKeyName, thisColumn, foreignTable);
	}

	@Override
	public void onSegment(String viewName, String viewNumber, String text) {
		if( listener != null )
			listener.writeView(viewName, viewNumber, text);
	}

	@Override
	public void onLog(String xmlData) {
		if( listener != null )
			listener.writeError(xmlData);
	}

	@Override
	public void onEndInterchange(String triggerName, String triggerRunTime, String event, String statement) {
		if( listener != null )
			listener.writeTrigger(triggerName, triggerRunTime, event, statement);
	}

	@Override
	public void onValidationError(int elementLevel,
			String name,
			int oType,
			String ptrType,
			String objId,
			String value,
			String parentId,
			int lineType) {

		if( listener != null )
			listener.writeStatement(elementLevel, name, oType, ptrType, objId, value, parentId, lineType);
	}
}
