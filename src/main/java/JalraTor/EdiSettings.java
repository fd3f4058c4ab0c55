package JalraTor;

import java.io.InputStream;

/**
 * Facade over TaggedPair that converts checked ProtocolException into the unchecked
 * ChannelException and passes engine events on to an optional LogSink2.
 */
public class EdiSettings implements ReplicateLogger {
	/**
	 * These codes must match what TaggedPair returns from getDocumentType; the name-based getter
	 * and setter map between them.
	 */
	public static final int DOCUMENT_TYPE_ENTIRE_DOCUMENT = 0;
	public static final int DOCUMENT_TYPE_INTERCHANGE = 1;
	public static final int DOCUMENT_TYPE_TRANSACTION = 2;
	public static final int DOCUMENT_TYPE_NONE = 3;


	/**
	 * Codes returned by core.getFormat; getFormat and setFormat map them to and from names.
	 */
	public static final int FORMAT_AUTOMATIC = 0;
	public static final int FORMAT_BINARY = 1;
	public static final int FORMAT_BIZ_TALK = 2;
	public static final int FORMAT_SEF = 3;
	public static final int FORMAT_BOTS = 4;
	public static final int FORMAT_ALTOVA = 5;
	public static final int FORMAT_JSON = 6;


	/**
	 * Codes for core.getSegmentType; values 4 to 11 are the header, body and footer variants of
	 * the kinds in 1 to 3.
	 */
	public static final int SEGMENT_TYPE_NONE = 0;
	public static final int SEGMENT_TYPE_INTERCHANGE = 1;
	public static final int SEGMENT_TYPE_FUNCTIONAL_GROUP = 2;
	public static final int SEGMENT_TYPE_TRANSACTION = 3;

	public static final int SEGMENT_TYPE_INTERCHANGE_HEADER = 4;
	public static final int SEGMENT_TYPE_FUNCTIONAL_GROUP_HEADER = 5;
	public static final int SEGMENT_TYPE_TRANSACTION_HEADER = 6;
	public static final int SEGMENT_TYPE_TRANSACTION_SEGMENT = 7;
	public static final int SEGMENT_TYPE_TRANSACTION_LOOP = 8;
	public static final int SEGMENT_TYPE_TRANSACTION_FOOTER = 9;
	public static final int SEGMENT_TYPE_FUNCTIONAL_GROUP_FOOTER = 10;
	public static final int SEGMENT_TYPE_INTERCHANGE_FOOTER = 11;


	/**
	 * Stays null only if the TaggedPair constructor itself throws.
	 */
	private TaggedPair core = null;
	private LogSink2 listener = null;

	/**
	 * Creates a new EdiSettings instance.
	 */
	public EdiSettings() {
		this((LogSink2)null);
	}

	/**
	 * Creates a new EdiSettings instance.
	 * @param listener the EDI listener
	 */
	public EdiSettings(LogSink2 listener) {
		this(listener, null);
	}
	/**
	 * Creates a new EdiSettings instance.
	 * @param listener the EDI listener
	 * @param eventSource the source of the events
	 */
	public EdiSettings(LogSink2 listener, Object eventSource) {
		this.listener = listener;
		try {
			// Passes this class as the event sink; a null event source falls back to this
			// instance.
			core = new TaggedPair(this, (eventSource == null ? this : eventSource));
			// The initializing flag is set around the default values so the engine can treat them
			// as construction and not as user changes.
			core.closed = true;
			core.validateState(false);
				core.setDocumentType(0);
				core.setDecimalSeparator("");
				core.setFormat(0);
				core.setSegments("");
		} catch (ProtocolException e) {
		}
		// Throws a NullPointerException if the TaggedPair constructor failed, because core is
		// still null.
		core.closed = false;
	}

	/**
	 * Sets the EDI listener.
	 * @param listener the listener
	 */
	public void setListener(LogSink2 listener) {
		this.listener = listener;
	}

	/** 
	 *   The type of segments to return as the document from the EDI document.
	 */
	public int getSegmentDelimiterType() {
		// Despite its name, this returns the document type code.
		return core.getDocumentType();
		}

	/** 
	 *   The type of segments to return as the document from the EDI document.
	 */
	public String getDocumentType() {
		try {
				int value = getSegmentDelimiterType();
				switch (value) {
				case DOCUMENT_TYPE_ENTIRE_DOCUMENT:
					return "ENTIRE_DOCUMENT";
				case DOCUMENT_TYPE_INTERCHANGE:
					return "INTERCHANGE";
				case DOCUMENT_TYPE_TRANSACTION:
					return "TRANSACTION";
				case DOCUMENT_TYPE_NONE:
					return "NONE";
				default:
					// An unknown code becomes a ChannelException through the catch below and is
					// not returned as text.
					throw new ProtocolException("The Enum value '" + value + "' is invalid.");
				}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/** 
	 *   The type of segments to return as the document from the EDI document.
	 */
	public void setDocumentTypeCode(int value) {
		try {
			core.setDocumentType(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/** 
	 *   The type of segments to return as the document from the EDI document.
	 */
	public void setDocumentType(String value) {
		try {
			// A null name is rejected; matching is case-insensitive, so "interchange" sets
			// DOCUMENT_TYPE_INTERCHANGE (1).
			if (value == null)
				throw new ProtocolException("The Enum string value can't be null.");
			if (value.equalsIgnoreCase("ENTIRE_DOCUMENT")) {
				setDocumentTypeCode(DOCUMENT_TYPE_ENTIRE_DOCUMENT);
				}
			else if (value.equalsIgnoreCase("INTERCHANGE")) {
				setDocumentTypeCode(DOCUMENT_TYPE_INTERCHANGE);
				}
			else if (value.equalsIgnoreCase("TRANSACTION")) {
				setDocumentTypeCode(DOCUMENT_TYPE_TRANSACTION);
				}
			else if (value.equalsIgnoreCase("NONE")) {
				setDocumentTypeCode(DOCUMENT_TYPE_NONE);
			}
			else {
				// Any unlisted name throws and leaves the current document type unchanged.
				throw new ProtocolException("The Enum string value '" + value + "' is invalid.");
				}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/** 
	 *   The character to delimit fields with inside of the segments.
	 */
	public String getFieldDelimiter() {
		return core.getFieldDelimiter();
	}

	/** 
	 *   A separator character used in the EDI document.
	 */
	public String getSeparator() {
		return core.getSeparator();
		}

	/** 
	 *   The decimal separator to use on the EDI document.
	 */
	public String getDecimalSeparator() {
		return core.getDecimalSeparator();
	}

	/** 
	 *   The decimal separator to use on the EDI document.
	 */
	public void setDecimalSeparator(String value) {
		try {
			core.setDecimalSeparator(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/** 
	 *   The character to delimit the segments with.
	 */
	public String getSegmentDelimiter() {
		return core.getSegmentDelimiter();
		}

	/** 
	 *   The character to delimit the segments with.
	 */
	public void setSegmentDelimiter(String value) {
		try {
			core.setSegmentDelimiter(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/** 
	 *   The max document length in bytes of the EDI document.
	 */
	public long getMaxDocumentLength() {
		return core.getMaxDocumentLength();
		}

	/** 
	 *   The format to spit the EDI document out in.
	 */
	public int getFormatCode() {
		return core.getFormat();
		}

	/** 
	 *   The format to spit the EDI document out in.
	 */
	public String getFormat() {
		try {
				int value = getFormatCode();
				switch (value) {
				case FORMAT_AUTOMATIC:
					return "AUTOMATIC";
				case FORMAT_BINARY:
					return "BINARY";
				case FORMAT_BIZ_TALK:
					return "BIZ_TALK";
				case FORMAT_SEF:
					return "SEF";
				case FORMAT_BOTS:
					return "BOTS";
				case FORMAT_ALTOVA:
					return "ALTOVA";
				case FORMAT_JSON:
					return "JSON";
				default:
					// An out-of-range code surfaces as a ChannelException.
					throw new ProtocolException("The Enum value '" + value + "' is invalid.");
				}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/** 
	 *   The format to spit the EDI document out in.
	 */
	public void setFormatCode(int value) {
		try {
			core.setFormat(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/** 
	 *   The format to spit the EDI document out in.
	 */
	public void setFormat(String value) {
		try {
			if (value == null)
				throw new ProtocolException("The Enum string value can't be null.");
			// Case-insensitive, so "json" maps to FORMAT_JSON (6); unknown or null names throw a
			// ChannelException.
			if (value.equalsIgnoreCase("AUTOMATIC")) {
				setFormatCode(FORMAT_AUTOMATIC);
				}
			else if (value.equalsIgnoreCase("BINARY")) {
				setFormatCode(FORMAT_BINARY);
				}
			else if (value.equalsIgnoreCase("BIZ_TALK")) {
				setFormatCode(FORMAT_BIZ_TALK);
				}
			else if (value.equalsIgnoreCase("SEF")) {
				setFormatCode(FORMAT_SEF);
				}
			else if (value.equalsIgnoreCase("BOTS")) {
				setFormatCode(FORMAT_BOTS);
				}
			else if (value.equalsIgnoreCase("ALTOVA")) {
				setFormatCode(FORMAT_ALTOVA);
				}
			else if (value.equalsIgnoreCase("JSON")) {
				setFormatCode(FORMAT_JSON);
			}
			else {
				throw new ProtocolException("The Enum string value '" + value + "' is invalid.");
				}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/** 
	 *   The EDI version (EDIFACT specific).
	 */
	public int getVersion() {
		return core.getVersion();
		}

	/**
	 * Gets the current number of segment types in the collection.
	 * @return the current number of segment types
	 */
	public int getSegmentCount() {
		// Segment index arguments below range from 0 to this count minus 1; an index out of that
		// range is rejected by the underlying list.
		return core.getSegmentList().size();
	}

	/**
	 * Gets the 'Type' of the segment.
	 * @param i the index of the segment
	 * @return the 'Type' of the segment
	 */
	public int getSegmentType( int i) {
		// Each per-index accessor assumes the list holds only ElementField items.
		return  ((ElementField) core.getSegmentList().elementAt(i)).getType();
	}

	/**
	 * Gets the 'Min' of the segment.
	 * @param i the index of the segment
	 * @return the 'Min' of the segment
	 */
	public int getSegmentMin( int i) {
		return  ((ElementField) core.getSegmentList().elementAt(i)).getMin();
	}

	/**
	 * Sets the 'Min' of the segment.
	 * @param i the index of the segment
	 * @param v value
	 */
	public void setSegmentMin( int i, int v) {
		try {
			 ((ElementField) core.getSegmentList().elementAt(i)).setMin(v);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Gets the 'Name' of the segment.
	 * @param i the index of the segment
	 * @return the 'Name' of the segment
	 */
	public String getSegmentName( int i) {
		return  ((ElementField) core.getSegmentList().elementAt(i)).getName();
	}

	/**
	 * Gets the 'SectionName' of the segment.
	 * @param i the index of the segment
	 * @return the 'SectionName' of the segment
	 */
	public String getSegmentSectionName( int i) {
		return  ((ElementField) core.getSegmentList().elementAt(i)).getSectionName();
	}

	/**
	 * Gets the 'SectionType' of the segment.
	 * @param i the index of the segment
	 * @return the 'SectionType' of the segment
	 */
	public String getSegmentSectionType( int i) {
		return  ((ElementField) core.getSegmentList().elementAt(i)).getSectionType();
	}

	/**
	 * Gets the 'Description' of the segment.
	 * @param i the index of the segment
	 * @return the 'Description' of the segment
	 */
	public String getSegmentDescription( int i) {
		return  ((ElementField) core.getSegmentList().elementAt(i)).getDescription();
	}

	/**
	 * Gets the 'Helptext' of the segment.
	 * @param i the index of the segment
	 * @return the 'Helptext' of the segment
	 */
	public String getSegmentHelptext( int i) {
		return  ((ElementField) core.getSegmentList().elementAt(i)).getHelptext();
	}

	/**
	 * Gets the 'Created' of the segment.
	 * @param i the index of the segment
	 * @return the 'Created' of the segment
	 */
	public String getSegmentCreated( int i) {
		return  ((ElementField) core.getSegmentList().elementAt(i)).getCreated();
	}

	/**
	 * Gets the 'Synced' of the segment.
	 * @param i the index of the segment
	 * @return the 'Synced' of the segment
	 */
	public String getSegmentSynced( int i) {
		return  ((ElementField) core.getSegmentList().elementAt(i)).getSynced();
	}

	/**
	 * Gets the 'Count' of the segment.
	 * @param i the index of the segment
	 * @return the 'Count' of the segment
	 */
	public int getSegmentOccurrenceCount( int i) {
		return  ((ElementField) core.getSegmentList().elementAt(i)).getCount();
	}

	/**
	 * Gets the 'Max' of the segment.
	 * @param i the index of the segment
	 * @return the 'Max' of the segment
	 */
	public int getSegmentMax( int i) {
		return  ((ElementField) core.getSegmentList().elementAt(i)).getMax();
	}

	/**
	 * Sets the 'Max' of the segment.
	 * @param i the index of the segment
	 * @param v value
	 */
	public void setSegmentMax( int i, int v) {
		try {
			 ((ElementField) core.getSegmentList().elementAt(i)).setMax(v);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Gets the 'Code' of the segment.
	 * @param i the index of the segment
	 * @return the 'Code' of the segment
	 */
	public String getSegmentCode( int i) {
		return  ((ElementField) core.getSegmentList().elementAt(i)).getCode();
	}

	/**
	 * Gets the 'Notes' of the segment.
	 * @param i the index of the segment
	 * @return the 'Notes' of the segment
	 */
	public String getSegmentNotes( int i) {
		return  ((ElementField) core.getSegmentList().elementAt(i)).getNotes();
	}

	/**
	 * Gets the 'Data' of the segment.
	 * @param i the index of the segment
	 * @return the 'Data' of the segment
	 */
	public String getSegmentData( int i) {
		return  ((ElementField) core.getSegmentList().elementAt(i)).getData();
	}

	/** 
	 *   The segments property is an array of all the segments which can be made, filtered by segment type.
	 */
	public String getSegments() {
		return core.getSegments();
	}

	/** 
	 *   The segments property is an array of all the segments which can be made, filtered by segment type.
	 */
	public void setSegments(String value) {
		try {
			core.setSegments(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/** 
	 *   The max number of segments in the document of the types specified in the segments property.
	 */
	public String getMaxSegments() {
		return core.getMaxSegments();
		}

	/** 
	 *   The max number of segments in the document of the types specified in the segments property.
	 */
	public int getMaxSegmentCount() {
		return core.getMaxSegmentCount();
	}

	/** 
	 *   The type of the this segment.
	 */
	public int getCurrentSegmentTypeCode() {
		return core.getSegmentType();
		}

	/** 
	 *   The type of the this segment.
	 */
	public String getCurrentSegmentType() {
		try {
				int value = getCurrentSegmentTypeCode();
				switch (value) {
				case SEGMENT_TYPE_NONE:
					return "NONE";
				case SEGMENT_TYPE_INTERCHANGE:
					return "INTERCHANGE";
				case SEGMENT_TYPE_FUNCTIONAL_GROUP:
					return "FUNCTIONAL_GROUP";
				case SEGMENT_TYPE_TRANSACTION:
					return "TRANSACTION";
				case SEGMENT_TYPE_INTERCHANGE_HEADER:
					return "INTERCHANGE_HEADER";
				case SEGMENT_TYPE_FUNCTIONAL_GROUP_HEADER:
					return "FUNCTIONAL_GROUP_HEADER";
				case SEGMENT_TYPE_TRANSACTION_HEADER:
					return "TRANSACTION_HEADER";
				case SEGMENT_TYPE_TRANSACTION_SEGMENT:
					return "TRANSACTION_SEGMENT";
				case SEGMENT_TYPE_TRANSACTION_LOOP:
					return "TRANSACTION_LOOP";
				case SEGMENT_TYPE_TRANSACTION_FOOTER:
					return "TRANSACTION_FOOTER";
				case SEGMENT_TYPE_FUNCTIONAL_GROUP_FOOTER:
					return "FUNCTIONAL_GROUP_FOOTER";
				case SEGMENT_TYPE_INTERCHANGE_FOOTER:
					return "INTERCHANGE_FOOTER";
				default:
					// A segment type code outside 0 to 11 throws and does not fall back to "NONE".
					throw new ProtocolException("The Enum value '" + value + "' is invalid.");
				}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/** 
	 *   The version of the segment.
	 */
	public String getCurrentSegmentVersion() {
		return core.getSegmentVersion();
		}

	/** 
	 *   The data of the segment.
	 */
	public String getCurrentSegmentData() {
		return core.getSegmentData();
		}

	/** 
	 *   The data of the segment.
	 */
	public void setSegmentValue(String value1, String value2) {
		try {
			core.setSegmentValue(value1, value2);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/** 
	 *   The data of the segment.
	 */
	public String getSegmentValue(String value1) {
		try {
			return core.getSegmentValue(value1);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/** 
	 *   The data of the segment.
	 */
	public String getSegmentText() {
		try {
			return core.getSegmentText();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/** 
	 *   Returns the next segment row.
	 */
	public String nextSegment() {
		try {
			return core.nextSegment();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void close() {
		try {
			core.close();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/** 
	 *   The error message.
	 */
	public String getErrorMessage() {
		try {
			return core.getErrorMessage();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/** 
	 *   The data of the segment.
	 */
	public boolean hasSegmentValue(String value1) {
		try {
			return core.hasSegmentValue(value1);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void loadFile(String filePath) {
		try {
			core.loadFile(filePath);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void loadStream(InputStream inputStream) {
		try {
			core.loadStream(inputStream);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void parse() {
		try {
			core.parse();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void reset() {
		try {
			core.reset();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void loadSchema(InputStream inputStream) {
		try {
			core.loadSchema(inputStream);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public boolean hasSegment(String value1) {
		try {
			return core.hasSegment(value1);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void dispose() {
		try
		{
			// Null-checked so dispose can run even after a failed construction.
			if(core != null) core.toggleClosed();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Fires the NewError event.
	 */
	@Override
	public void onStartElement(String eventSource, String procedureName, int code, String description) {
		// Every fire method does nothing when no listener is set.
		if(listener != null) listener.info(eventSource, procedureName, code, description);
	}
	/**
	 * Fires the Log event.
	 */
	@Override
	public void onStartGroup(String eventSource, String procedureName, String logMessage) {
		if(listener != null) listener.info(eventSource, procedureName, logMessage);
	}

	/**
	 * Fires the Progress event.
	 */
	@Override
	public void onFinish() {
		// The Progress event is passed on as a flush of the listener.
		if(listener != null) listener.flush();
	}

	/**
	 * Fires the Warning event.
	 */
	@Override
	public void onEndElement(String eventSource, String procedureName, int code, String description) {
		if(listener != null) listener.warn(eventSource, procedureName, code, description);
	}
	/**
	 * Fires the ConnectionStatus event.
	 */
	@Override
	public void onError(int connectionEvent, String status) {
		if(listener != null) listener.cmd(connectionEvent, status);
	}
	/**
	 * Fires the Data event.
	 */
	@Override
	public void onWarning(String direction, String message) {
		if(listener != null) listener.debug(direction, message);
	}
	/**
	 * Fires the ReceivedAcknowledgment event.
	 */
	@Override
	public void onStartInterchange(String eventSource, String procedureName, String ack, String ack2) {
		if(listener != null) listener.info(eventSource, procedureName, ack, ack2);
	}

	@Override
	public void onEndGroup(String eventSource, String procedureName, String state) {
		if(listener != null) listener.warn(eventSource, procedureName, state);
	}

	@Override
	public void onSegment(String eventSource, String procedureName, String state) {
		if(listener != null) listener.error(eventSource, procedureName, state);
	}

	@Override
	public void onLog(String dataPacket) {
		if(listener != null) listener.debug(dataPacket);
	}

	@Override
	public void onEndInterchange(String eventSource, String procedureName, String state, String cause) {
		if(listener != null) listener.warn(eventSource, procedureName, state, cause);
	}

	@Override
	public void onValidationError(int status, String procedureName, int code,
			String description, String errorType, String messageId, String errorField, int lexPos) {
		if(listener != null) listener.err(status, procedureName, code, description, errorType, messageId, errorField, lexPos);
		
	}
}
