package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Object definition for ExportOptions.
 * 
 */
public class ExportOptions implements VmaExtension {

	/**
	 * These codes are the values stored through the delegate; the name getters and setters map
	 * them to and from the matching names.
	 */
	public static final int MODE_CREATE = 0;
	public static final int MODE_OVERWRITE = 1;
	public static final int MODE_APPEND = 2;
	public static final int FORMAT_AUTOMATIC = 0;
	public static final int FORMAT_BINARY = 1;
	public static final int FORMAT_BIZ_TALK = 2;
	public static final int FORMAT_SEF = 3;
	public static final int FORMAT_BOTS = 4;
	public static final int FORMAT_ALTOVA = 5;
	public static final int FORMAT_JSON = 6;
	public static final int EOL_NONE = 0;
	public static final int EOL_CR = 1;
	public static final int EOL_LF = 2;
	public static final int EOL_CRLF = 3;
	
	private PairedObject delegate = null;
	private PacketWriter listener = null;
	
	public ExportOptions() {
		this(null);
	}
	
	public ExportOptions(PacketWriter listener) {
		this(listener, null);
	}
	
	public ExportOptions(PacketWriter listener, Object caller) {
		this.listener = listener;
		// When no caller is given, this object stands in as the caller.
		try {delegate = new PairedObject(this, caller == null ? this : caller);
			// The initializing flag is on while the defaults are applied and is cleared afterwards
			// even if one of them throws.
			delegate.initializing = true;
			delegate.setActive(false);
			delegate.setMode(0);
			delegate.setFileName("");
			delegate.setFormat(0);
		} catch(ProtocolException e) { }
		delegate.initializing = false;
	}
	
	public void setListener(PacketWriter listener) {
		this.listener = listener;
	}
	
	public int getModeCode() {
		return delegate.getMode();
	}

	public String getModeName() {
		try { int value = getModeCode();
			switch(value) {
				case MODE_CREATE:
					return "CREATE";
				case MODE_OVERWRITE:
					return "OVERWRITE";
				case MODE_APPEND:
					return "APPEND";
				default:
					// A code outside the known set fails when its name is read, wrapped in an
					// unchecked ChannelException.
					throw new ProtocolException("The Enum value '" + value + "' is invalid.");
			}
		} catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void setModeCode(int value) {
		try { delegate.setMode(value); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void setModeName(String value) {
		// Names are matched ignoring case, and a null or unknown name throws ChannelException.
		try { if(value == null) throw new ProtocolException("The Enum string value can't be null.");
			else if(value.equalsIgnoreCase("CREATE"))
				setModeCode(MODE_CREATE);
			else if(value.equalsIgnoreCase("OVERWRITE"))
				setModeCode(MODE_OVERWRITE);
			else if(value.equalsIgnoreCase("APPEND"))
				setModeCode(MODE_APPEND);
			else
				throw new ProtocolException("The Enum string value '" + value + "' is invalid.");
		}
		catch(ProtocolException e) { throw new ChannelException(e); }
	}
	
	public byte[] getData() {
		return delegate.getData();
	}
	
	public String getFileName() {
		return delegate.getFileName();
	}

	public void setFileName(String value) {
		try { delegate.setFileName(value); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public int getFormatCode() {
		return delegate.getFormat();
	}

	public String getFormatName() {
		try { int value = getFormatCode();
			switch(value) {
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
					throw new ProtocolException("The Enum value '" + value + "' is invalid.");
			}
		} catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void setFormatCode(int value) {
		try { delegate.setFormat(value); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void setFormatName(String value) {
		try { if(value == null) throw new ProtocolException("The Enum string value can't be null.");
			else if(value.equalsIgnoreCase("AUTOMATIC"))
				setFormatCode(FORMAT_AUTOMATIC);
			else if(value.equalsIgnoreCase("BINARY"))
				setFormatCode(FORMAT_BINARY);
			else if(value.equalsIgnoreCase("BIZ_TALK"))
				setFormatCode(FORMAT_BIZ_TALK);
			else if(value.equalsIgnoreCase("SEF"))
				setFormatCode(FORMAT_SEF);
			else if(value.equalsIgnoreCase("BOTS"))
				setFormatCode(FORMAT_BOTS);
			else if(value.equalsIgnoreCase("ALTOVA"))
				setFormatCode(FORMAT_ALTOVA);
			else if(value.equalsIgnoreCase("JSON"))
				setFormatCode(FORMAT_JSON);
			else
				throw new ProtocolException("The Enum string value '" + value + "' is invalid.");
		}
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public int getEolCode() {
		return delegate.getEol();
	}

	public String getEolName() {
		try { int value = getEolCode();
			switch(value) {
				case EOL_NONE:
					return "NONE";
				case EOL_CR:
					return "CR";
				case EOL_LF:
					return "LF";
				case EOL_CRLF:
					return "CRLF";
				default:
					throw new ProtocolException("The Enum value '" + value + "' is invalid.");
			}
		} catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void setEolCode(int value) {
		try { delegate.setEol(value); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void setEolName(String value) {
		try { if(value == null) throw new ProtocolException("The Enum string value can't be null.");
			else if(value.equalsIgnoreCase("NONE"))
				setEolCode(EOL_NONE);
			else if(value.equalsIgnoreCase("CR"))
				setEolCode(EOL_CR);
			else if(value.equalsIgnoreCase("LF"))
				setEolCode(EOL_LF);
			else if(value.equalsIgnoreCase("CRLF"))
				setEolCode(EOL_CRLF);
			else
				throw new ProtocolException("The Enum string value '" + value + "' is invalid.");
		}
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void setOption(String key, String value) {
		try { delegate.setOption(key, value); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}
	
	public String getOption(String key){
		try { return delegate.getOption(key); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}
	
	public void reset(){
		try { delegate.reset(); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}
	
	public void clearData(){
		try { delegate.clearData(); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}
	
	public void clearBuffer(){
		try { delegate.clearBuffer(); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}
	
	public String getText() {
		try {
			return delegate.getText();
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void close() {
		try { delegate.close(); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void finish() {
		try { delegate.finish(); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void open() {
		try { delegate.open(); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void setHeader(String value) {
		try { delegate.setHeader(value); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void setInputStream(InputStream value) {
		try { delegate.setInputStream(value); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void begin() {
		try { delegate.begin(); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void end() {
		try { delegate.end(); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void setOutputStream(OutputStream value) {
		try { delegate.setOutputStream(value); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void skip() {
		try { delegate.skip(); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void advance() {
		try { delegate.advance(); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void rewindStream() {
		try { delegate.rewindStream(); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void drain() {
		try { delegate.drain(); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void setTrailer(String value) {
		try { delegate.setTrailer(value); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void setMarker(String value) {
		try { delegate.setMarker(value); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void setComment(String value) {
		try { delegate.setComment(value); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void setPrefix(String value) {
		try { delegate.setPrefix(value); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void setSuffix(String value) {
		try { delegate.setSuffix(value); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void setFooter(String value) {
		try { delegate.setFooter(value); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}

	public void flush() {
		// Only this method checks the delegate for null; every other method assumes it exists.
		try { if(delegate != null) delegate.flush(); }
		catch(ProtocolException e) { throw new ChannelException(e); }
	}
	
	@Override
	public void onMessage(int code, String message) {
		// Events are dropped when no listener is set.
		if(listener != null) {
			listener.onMessage(code, message);
		}
	}
	
	@Override
	public void onData(byte[] data) {
		if(listener != null) {
			listener.onData(data);
		}
	}
	
	@Override
	public void onRecord(int terminalId, String rectype, int line, String fieldname, String value, String xpath, int errcode) {
		if(listener != null) {
			listener.onRecord(terminalId, rectype, line, fieldname, value, xpath, errcode);
		}
	}
	
}
