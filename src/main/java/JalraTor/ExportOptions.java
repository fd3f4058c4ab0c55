package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Facade over an IndexedPair2 writer: every public operation delegates to it and rethrows its
 * ProtocolException as a ChannelException, while this object also receives the writer's events and
 * forwards them to the listener.
 */
public class ExportOptions implements ProtocolSink3
{
	/** Export mode: create a new file. This is the default. */
	public static final int MODE_CREATE = 0;
	
	/** Export mode: overwrite an existing file. */
	public static final int MODE_OVERWRITE = 1;
	
	/** Export mode: append to an existing file. */
	public static final int MODE_APPEND = 2;
	
	/** Export format constants. AUTOMATIC is the default. */ 
	public static final int FORMAT_AUTOMATIC = 0;
	
	/** Export format constant. */ 
	public static final int FORMAT_BINARY = 1;
	
	/** Export format constant. */ 
	public static final int FORMAT_BIZ_TALK = 2;
	
	/** Export format constant. */ 
	public static final int FORMAT_SEF = 3;
	
	/** Export format constant. */ 
	public static final int FORMAT_BOTS = 4;
	
	/** Export format constant. */ 
	public static final int FORMAT_ALTOVA = 5;
	
	/** Export format constant. */ 
	public static final int FORMAT_JSON = 6;

	/** Export newline constants. This property defines how new lines are terminated during export. */
	public static final int NEWLINE_NONE = 0;
	
	/** Export newline constant. */
	public static final int NEWLINE_CR = 1;
	
	/** Export newline constant. */
	public static final int NEWLINE_LF = 2;
	
	/** Export newline constant. */
	public static final int NEWLINE_CRLF = 3;
	
	/**
	 * Created once in the constructor and never reassigned by the code shown here, so all
	 * delegating methods assume it is non-null.
	 */
	private IndexedPair2 writer = null;
	/**
	 * May be null; the event receivers then drop messages, data and record notifications silently.
	 */
	private ProtocolListener3 listener = null;
	
	/**
	* Creates an ExportOptions Object
	*/
	public ExportOptions()
	{
		// Equivalent to passing a null listener and a null parent, so events are discarded until
		// setListener is called.
		this(null);
	}
	
	/**
	* Creates an ExportOptions Object
	* @param listener A ProtocolListener3 implementation
	*/
	public ExportOptions(ProtocolListener3 listener)
	{
		this(listener, null);
	}
	
	/**
	* Creates an ExportOptions Object
	* @param listener The ProtocolListener3 implementation
	* @param parent The owner object; this instance is used when null
	*/
	public ExportOptions(ProtocolListener3 listener, Object parent)
	{
		this.listener = listener;
		try
		{
			// This instance is passed both as the event sink and, when no parent is given, as the
			// owner, so the writer always has an owner.
			writer = new IndexedPair2(this, (parent==null ? this : parent));
			// The initializing flag is raised only around the default-setting calls below and
			// lowered afterwards whether or not they throw.
			writer.closed = true;
			writer.validateState(false);
			// Defaults are mode CREATE, empty text and format AUTOMATIC, matching the constants
			// documented as the defaults.
			writer.setWriteMode(ExportOptions.MODE_CREATE);
			writer.setText("");
			writer.setFormat(ExportOptions.FORMAT_AUTOMATIC);
		}
		catch(ProtocolException ex)
		{
		}
		// Runs after the catch, so a ProtocolException from a default setter is swallowed and the
		// object is still usable with whatever defaults were applied before the failure.
		writer.closed = false;
	}
	
	/**
	* Sets the ProtocolListener3 that will receive data and messages.
	* @param listener ProtocolListener3 implementation.
	*/
	public void setListener(ProtocolListener3 listener)
	{
		// Takes effect for the next event; there is no synchronization with events already being
		// delivered.
		this.listener = listener;
	}
	
	/**
	* Gets the value of the Mode property.
	*/
	public int getMode()
	{
		return writer.getWriteMode();
	}
	
	/**
	* Gets the value of the Mode property as its enum name.
	* @exception ChannelException
	*/
	public String getModeName()
	{
		try
		{
			int val = getMode();
			// Maps only the three MODE_ constants; any other value stored in the writer is
			// reported as a ChannelException rather than returned.
			switch(val)
			{
				case MODE_CREATE: return "CREATE";
				case MODE_OVERWRITE: return "OVERWRITE";
				case MODE_APPEND: return "APPEND";
				default: throw new ProtocolException("The Enum value '" + val + "' is invalid.");
			}
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the value of the Mode property.
	* @param value The int enum value
	* @exception ChannelException
	*/
	public void setMode(int value)
	{
		try
		{
			writer.setWriteMode(value);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the value of the Mode property from its enum name.
	* @param value The enum String value
	* @exception ChannelException
	*/
	public void setModeName(String value)
	{
		try
		{
			// A null name is rejected explicitly instead of failing with a NullPointerException in
			// equalsIgnoreCase.
			if(value == null) throw new ProtocolException("The Enum string value can\'t be null.");
			// Names match case-insensitively, so "append" and "APPEND" both select MODE_APPEND.
			if(value.equalsIgnoreCase("CREATE")) { setMode(MODE_CREATE); }
			else if(value.equalsIgnoreCase("OVERWRITE")) { setMode(MODE_OVERWRITE); }
			else if(value.equalsIgnoreCase("APPEND")) { setMode(MODE_APPEND); }
			else throw new ProtocolException("The Enum string value \'" + value + "\' is invalid.");
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Gets the value of the Bytes property: Byte representation of the data.
	*/
	public byte[] getBytes()
	{
		return writer.getBytes();
	}
	
	/**
	* Gets the value of the Text property: The text representation of the data.
	*/
	public String getText()
	{
		return writer.getText();
	}
	
	/**
	* Sets the value of the Text property: The text representation of the data.
	* @exception ChannelException
	*/
	public void setText(String value)
	{
		try
		{
			writer.setText(value);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Gets the value of the Format property: Format the exported data should use.
	*/
	public int getFormat()
	{
		return writer.getFormat();
	}
	
	/**
	* Gets the value of the Format property as its enum name.
	* @exception ChannelException
	*/
	public String getFormatName()
	{
		try
		{
			int val = getFormat();
			// Every FORMAT_ constant from 0 to 6 has a name here; a value added to the constants
			// without a case would make this getter throw.
			switch(val)
			{
				case FORMAT_AUTOMATIC: return "AUTOMATIC";
				case FORMAT_BINARY: return "BINARY";
				case FORMAT_BIZ_TALK: return "BIZ_TALK";
				case FORMAT_SEF: return "SEF";
				case FORMAT_BOTS: return "BOTS";
				case FORMAT_ALTOVA: return "ALTOVA";
				case FORMAT_JSON: return "JSON";
				default: throw new ProtocolException("The Enum value '" + val + "' is invalid.");
			}
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the value of the Format property: Format the exported data should use.
	* @param value The int enum value
	* @exception ChannelException
	*/
	public void setFormat(int value)
	{
		try
		{
			writer.setFormat(value);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the value of the Format property from its enum name.
	* @param value The enum String value
	* @exception ChannelException
	*/
	public void setFormatName(String value)
	{
		try
		{
			if(value == null) throw new ProtocolException("The Enum string value can\'t be null.");
			// Must stay in step with getFormatName, so a name read back can always be set again.
			if(value.equalsIgnoreCase("AUTOMATIC")) { setFormat(FORMAT_AUTOMATIC); }
			else if(value.equalsIgnoreCase("BINARY")) { setFormat(FORMAT_BINARY); }
			else if(value.equalsIgnoreCase("BIZ_TALK")) { setFormat(FORMAT_BIZ_TALK); }
			else if(value.equalsIgnoreCase("SEF")) { setFormat(FORMAT_SEF); }
			else if(value.equalsIgnoreCase("BOTS")) { setFormat(FORMAT_BOTS); }
			else if(value.equalsIgnoreCase("ALTOVA")) { setFormat(FORMAT_ALTOVA); }
			else if(value.equalsIgnoreCase("JSON")) { setFormat(FORMAT_JSON); }
			else throw new ProtocolException("The Enum string value \'" + value + "\' is invalid.");
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Gets the value of the Newline property: Defines newline format for the generated output.
	*/
	public int getNewline()
	{
		return writer.getLineEnding();
	}
	
	/**
	* Gets the value of the Newline property as its enum name.
	* @exception ChannelException
	*/
	public String getNewlineName()
	{
		try
		{
			int val = getNewline();
			// Only values 0 to 3 have names; anything else becomes a ChannelException.
			switch(val)
			{
				case NEWLINE_NONE: return "NONE";
				case NEWLINE_CR: return "CR";
				case NEWLINE_LF: return "LF";
				case NEWLINE_CRLF: return "CRLF";
				default: throw new ProtocolException("The Enum value '" + val + "' is invalid.");
			}
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the value of the Newline property: Defines newline format for the generated output.
	* @param value The int enum value
	* @exception ChannelException
	*/
	public void setNewline(int value)
	{
		try
		{
			writer.setLineEnding(value);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the value of the Newline property from its enum name.
	* @param value The enum String value
	* @exception ChannelException
	*/
	public void setNewlineName(String value)
	{
		try
		{
			if(value == null) throw new ProtocolException("The Enum string value can\'t be null.");
			// Accepts the same four names getNewlineName returns, compared case-insensitively.
			if(value.equalsIgnoreCase("NONE")) { setNewline(NEWLINE_NONE); }
			else if(value.equalsIgnoreCase("CR")) { setNewline(NEWLINE_CR); }
			else if(value.equalsIgnoreCase("LF")) { setNewline(NEWLINE_LF); }
			else if(value.equalsIgnoreCase("CRLF")) { setNewline(NEWLINE_CRLF); }
			else throw new ProtocolException("The Enum string value \'" + value + "\' is invalid.");
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the value of the option.
	* @param option The name of the option.
	* @param value The value of the option.
	* @exception ChannelException
	*/
	public void setOption(String option, String value)
	{
		try
		{
			// Option names and values are passed through unchanged; checking them is left to the
			// writer.
			writer.setOption(option, value);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Gets the value of the option.
	* @param option The name of the option.
	* @exception ChannelException
	*/
	public String getOption(String option)
	{
		try
		{
			return writer.applyConfigProperty(option);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Prepares the writer for writing
	* @exception ChannelException
	*/
	public void startWriting()
	{
		try
		{
			writer.startWriting();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Finishes any writing operations.
	* @exception ChannelException
	*/
	public void finishWriting()
	{
		try
		{
			writer.finishWriting();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Rewinds the writer.
	* @exception ChannelException
	*/
	public void rewind()
	{
		try
		{
			writer.rewind();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Returns the contents of this stream
	* @exception ChannelException
	*/
	public String getContent()
	{
		try
		{
			return writer.getContent();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Clears the contents of this stream
	* @exception ChannelException
	*/
	public void clearContent()
	{
		try
		{
			writer.clearContent();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Flushes the contents of this stream
	* @exception ChannelException
	*/
	public void flushContent()
	{
		try
		{
			writer.flushContent();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Closes the stream associated with this writer
	* @exception ChannelException
	*/
	public void closeWriter()
	{
		try
		{
			// Only the writer's stream is closed; the writer itself stays allocated until dispose
			// is called.
			writer.close();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the value of the FileName property.
	* @param value The String value
	* @exception ChannelException
	*/
	public void setFileName(String value)
	{
		try
		{
			writer.setFileName(value);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Reads data from an InputStream
	* @param in The InputStream to read from
	* @exception ChannelException
	*/
	public void load(InputStream in)
	{
		try
		{
			writer.load(in);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Resets the writer
	* @exception ChannelException
	*/
	public void reset()
	{
		try
		{
			writer.reset();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Skips the current row
	* @exception ChannelException
	*/
	public void skipRow()
	{
		try
		{
			writer.skipRow();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Writes the data to an OutputStream
	* @param out The OutputStream to write to
	* @exception ChannelException
	*/
	public void save(OutputStream out)
	{
		try
		{
			writer.save(out);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Writes the header
	* @exception ChannelException
	*/
	public void writeHeader()
	{
		try
		{
			writer.writeHeader();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Writes a single record
	* @exception ChannelException
	*/
	public void writeRecord()
	{
		try
		{
			writer.writeRecord();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Writes the footer
	* @exception ChannelException
	*/
	public void writeFooter()
	{
		try
		{
			writer.writeFooter();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Synchronizes the writer
	* @exception ChannelException
	*/
	public void sync()
	{
		try
		{
			writer.sync();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the delimiter
	* @param delim The delimiter text
	* @exception ChannelException
	*/
	public void setDelimiter(String delim)
	{
		try
		{
			writer.setDelimiter(delim);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the quote character
	* @param qt The quote text
	* @exception ChannelException
	*/
	public void setQuote(String qt)
	{
		try
		{
			writer.setQuote(qt);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the escape sequence
	* @param esc The escape text
	* @exception ChannelException
	*/
	public void setEscape(String esc)
	{
		try
		{
			writer.setEscape(esc);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the encoding
	* @param enc The encoding name
	* @exception ChannelException
	*/
	public void setEncoding(String enc)
	{
		try
		{
			writer.setEncoding(enc);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the header text
	* @param header The header text
	* @exception ChannelException
	*/
	public void setHeaderText(String header)
	{
		try
		{
			writer.setHeaderText(header);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the footer text
	* @param footer The footer text
	* @exception ChannelException
	*/
	public void setFooterText(String footer)
	{
		try
		{
			writer.setFooterText(footer);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Gets the value of the FileName property.
	* @exception ChannelException
	*/
	public String getFileName()
	{
		try
		{
			return writer.getFileName();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the stream the writer reads its input from.
	* @exception ChannelException
	*/
	public void setInputStream(InputStream value)
	{
		try
		{
			writer.setInputStream(value);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the stream the writer writes its output to.
	* @exception ChannelException
	*/
	public void setOutputStream(OutputStream value)
	{
		try
		{
			writer.setOutputStream(value);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Opens the writer's output.
	* @exception ChannelException
	*/
	public void open()
	{
		try
		{
			writer.open();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Begins an element of the output.
	* @exception ChannelException
	*/
	public void begin()
	{
		try
		{
			writer.begin();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Ends the element begun last.
	* @exception ChannelException
	*/
	public void end()
	{
		try
		{
			writer.end();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Moves to the next element of the input.
	* @exception ChannelException
	*/
	public void advance()
	{
		try
		{
			writer.advance();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Writes out everything the writer still holds.
	* @exception ChannelException
	*/
	public void drain()
	{
		try
		{
			writer.drain();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Clears the writer's buffer.
	* @exception ChannelException
	*/
	public void clearBuffer()
	{
		try
		{
			writer.clearBuffer();
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the trailer text.
	* @exception ChannelException
	*/
	public void setTrailer(String value)
	{
		try
		{
			writer.setTrailer(value);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the marker text.
	* @exception ChannelException
	*/
	public void setMarker(String value)
	{
		try
		{
			writer.setMarker(value);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the comment text.
	* @exception ChannelException
	*/
	public void setComment(String value)
	{
		try
		{
			writer.setComment(value);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the text written before each value.
	* @exception ChannelException
	*/
	public void setPrefix(String value)
	{
		try
		{
			writer.setPrefix(value);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Sets the text written after each value.
	* @exception ChannelException
	*/
	public void setSuffix(String value)
	{
		try
		{
			writer.setSuffix(value);
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	/**
	* Releases the writer's resources
	* @exception ChannelException
	*/
	public void dispose()
	{
		try
		{
			// Guards against a null writer, which the constructor never leaves behind, so calling
			// dispose on any constructed instance is allowed.
			if(writer != null)
			{
				// Failures while releasing are not swallowed; they surface as a ChannelException.
				writer.toggleClosed();
			}
		}
		catch(ProtocolException ex)
		{
			throw new ChannelException(ex);
		}
	}
	
	//event receivers
	@Override
	public void onMessage(int msgType, String message)
	{
		// Events arriving while no listener is set are dropped and not queued.
		if(listener != null) listener.onMessage(msgType, message);
	}
	
	@Override
	public void onData(byte[] data)
	{
		if(listener != null) listener.onData(data);
	}
	
	@Override
	public void onRecord(int operationType, String fileName, int recordNum, String recordId, String recordOld, String recordNew, int totalNumber)
	{
		if(listener != null) listener.onRecord(operationType, fileName, recordNum, recordId, recordOld, recordNew, totalNumber);
	}

}
