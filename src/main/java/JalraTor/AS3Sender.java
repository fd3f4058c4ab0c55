/*
 * Wraps an As3Engine so callers can configure it, encode files and send messages through one
 * object, while the engine's callbacks are passed on to an AsyncMessageWriter listener.
 * Configuration arrives either through applyProperty or through the direct setters, and most of
 * them forward to the engine. loadFile has the engine encode a local file into a temporary file,
 * reads that file back and hands the bytes to writeData. saveMessage writes the headers and the
 * opened stream to a temporary .as3 file, reporting progress along the way, and then calls the
 * engine's finish. reset discards the engine and builds a new one configured the way the
 * constructor does.
 */
package JalraTor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AS3Sender extends SenderBase implements ProtocolWriter, SessionBase 
{
	/**
	 * The engine that prepares, encodes and transfers files. reset replaces it, so any settings
	 * applied to the old engine are lost.
	 */
	private As3Engine sender = null;
	/**
	 * Receives every callback forwarded by the log, status, record, row, blob, warning and data
	 * overrides. It stays null when the constructor's source is not an AsyncMessageWriter, and
	 * then those overrides do nothing.
	 */
	private AsyncMessageWriter listener = null;
	private boolean logged = false;
	/**
	 * When true, saveMessage works out the input size and reports progress through setNull,
	 * writeBlob and finishRow.
	 */
	private boolean calculateProcessingPercentDone = false;
	/**
	 * Decides whether saveMessage calls flushSender on an unready engine before it writes the
	 * temporary file or after it.
	 */
	private boolean logonAfterProcessing = false;
	
	public AS3Sender(Object source,Object client)
	{
		super(new SettingsStore(), client);
		setFileName("1.0");
		this.sender = new As3Engine(this, client);
		// Exceptions from configuring the new engine are swallowed, so construction cannot fail
		// here. reset repeats these same three steps.
		try
		{
			this.sender.setMode(2);
			this.sender.setLevel(3);
			setTimeout(defaultTimeout);
		}
		catch(Exception ex) {}
		if(source instanceof AsyncMessageWriter)
			listener = (AsyncMessageWriter)source;
	}

	/**
	 * Getters return the value as text. Setters fall through to the final empty-string return.
	 * LogOptions and LogDebug go to the base class, and any other name goes to the engine, whose
	 * result is returned unchanged. CalculateProcessingPercentDone reads back as "true" or "false"
	 * through string concatenation, while LogonAfterProcessing reads back as "True" or "False".
	 */
	@Override
	protected String applyProperty(PropertyReader r)
	{
		if(r.isNamed("LogFilename"))
		{
			if(r.isGetter())
				return getLogFileName();
			
			setLogFileName(r.getStringValue());
		}
		else if(r.isNamed("CalculateProcessingPercentDone"))
		{
			if(r.isGetter())
				return "" + this.calculateProcessingPercentDone;
			
			this.calculateProcessingPercentDone = r.getBoolValue();
		}
		else if(r.isNamed("LogonAfterProcessing"))
		{
			if(r.isGetter())
				return this.logonAfterProcessing ? "True" : "False";
			
			this.logonAfterProcessing = r.getBoolValue();
		}		
		else if(r.isNamed("Timeout"))
		{
			if(r.isGetter())
				return "" + this.sender.getTimeout();
			
			this.sender.setTimeout(r.getIntValue());
		}		
		else if(r.isNamed("MaskSensitive"))
		{
			if(r.isGetter())
				return "" + this.sender.isMaskSensitive();
			
			this.sender.setMaskSensitive(r.getBoolValue());
		}		
		else if(r.isNamed("LogOptions"))
		{
			return super.applyProperty(r);
		}
		else if(r.isNamed("LogDebug"))
		{
			return super.applyProperty(r);
		}
		else
		{
			return this.sender.applyProperty(r);
		}
		// Setters always return an empty string.
		return "";
	}
	
	@Override
	protected void initialize()
	{
		fromHeaderName = "AS3-From";
		toHeaderName = "AS3-To";
		versionHeaderName = "AS3-Version";
		super.initialize();
	}
	
	public void loadFile(String fileName) throws ProtocolException
	{
		if(fileName.equals(""))
			throw new ProtocolException(901, "You must specify a filename.");
		
		this.sender.setInputFile(fileName);
		// The engine is prepared only when it is not already ready.
		if(!this.sender.isReady())
			this.sender.prepareFile();
		
		// Temporary files are cleaned before encoding unless keep is set. In debug mode keep() is
		// called instead of cleaning.
		if (!this.engine.isDebugOn())
		{
			if (!this.engine.isKeep())
			{
				this.engine.clean();
			}
		}
		else this.engine.keep();
				
		// The engine encodes the input into a fresh temporary file with the .as3-mdn suffix, which
		// is then read back whole.
		String outFile = this.engine.newTempName(".as3-mdn");
		this.sender.setOutputFile(outFile);
		this.sender.encodeFile();
		FileInputStream fs = null;
		byte bytes[] = null;
		try
		{
			File file = new File(outFile);
			fs = new FileInputStream(file);
			// The buffer is sized from the file length cast to int and is filled by a single read
			// call.
			bytes = new byte[(int)file.length()];
			fs.read(bytes, 0, bytes.length);

	        // The temporary file is deleted after reading unless the engine keeps files.
	        if (!this.engine.isKeep())
	        {
	            File delFile = new File(outFile);
                delFile.delete();
	        }
		}
		catch(IOException ex1)
		{
			// Any read failure becomes error 902, and the finally block closes the stream either
			// way.
			throw new ProtocolException(902, "Could not read temporary file.");
		}
		finally
		{
			try
			{
				if(fs != null) fs.close();
			}
			catch(IOException ex2) {}
		}
		
		// The encoded bytes are passed on as a MimeMessage whose first argument is empty.
		writeData(new MimeMessage("",bytes,false));
	}
	
	/**
	 * An empty remote name throws 903 before any stream is opened. IO failures while writing the
	 * temporary file become 904. Every ProtocolException raised inside is appended to logText and,
	 * when the categories are enabled, to the .log and .err files, and is then rethrown.
	 */
	public void saveMessage(String fileName) throws ProtocolException
	{		
		if(fileName.equals(""))
			throw new ProtocolException(903, "You must specify the remote filename.");
					
		InputStream s = null;
		// After the stream is opened, the headers are padded with \r\n until they end with a blank
		// line. For example, "A: b" takes two passes to become "A: b\r\n\r\n", and an empty header
		// string becomes "\r\n\r\n".
		try
		{
			// open the stream
			s = this.openStream();
			
			// append \r\n to the end of the mime headers as necessary
			while(!this.headers.endsWith("\r\n\r\n"))
				this.headers += "\r\n";
			
			// we need the file size to do any progress percent calculations  
			long totalSize = -1;
			if(calculateProcessingPercentDone)
			{
				// The total is the source file's length when the source has a file name but no
				// in-memory data; otherwise it is the stream's available(). An IOException leaves
				// -1, which turns off percentages.
				try 
				{
					// query the size of the stream
					if (source.getData() == null && source.getFileName() != null && source.getFileName().length() > 0)
						totalSize = new File(source.getFileName()).length();
					else
						totalSize = s.available();
				} 
				catch (IOException exx) { totalSize = -1; }				
				
			}

			// Without logonAfterProcessing, an unready engine is prepared before the copy. With
			// it, the same step runs after the copy.
			if(!this.sender.isReady() && !this.logonAfterProcessing)
				flushSender();
			
			String tempFilename = this.engine.newTempName(".as3");
			try
			{
				// The temporary file starts with the padded headers, followed by the stream
				// content copied in 64 KB chunks.
				FileOutputStream fs = new FileOutputStream(tempFilename);
				fs.write(ByteUtil.toBytes(this.headers));
				byte [] bytes = new byte[65536];
				int read = 0;
				long totalRead = 0;
				
				if (calculateProcessingPercentDone)
					setNull(0);
				
				// The loop ends when read returns -1 or 0.
				while( (read = s.read(bytes, 0, bytes.length)) > 0) 
				{
					if (calculateProcessingPercentDone)
					{
						totalRead += read;
				        
						int percentRead = -1;
				        if (totalSize > 0)
				        {
					        // The percentage is computed in long arithmetic: 32768 bytes of 65536
					        // gives 50. It is capped at 100 because available() may report fewer
					        // bytes than the stream delivers, and it stays -1 when the size is
					        // unknown.
					        percentRead = (int)(totalRead * 100 / totalSize);
					        if (percentRead > 100)
					        	percentRead = 100;
				        }
						// Each chunk reports the cumulative byte count and percentage on item 0,
						// between the setNull before the loop and the finishRow after it.
						writeBlob(0, totalRead, percentRead, ByteUtil.toBytes("Processing Message"));
					}
					fs.write(bytes, 0, read);
				}
				fs.close();

				if (calculateProcessingPercentDone)
					finishRow(0);
				
				// startTime is set only on the first completed copy and is kept across later
				// saves.
				if(this.startTime == null)
					this.startTime = clock.now();
				
				s.close();
				// Nulled after closing so the finally block does not close it a second time.
				s = null;
			}
			catch(IOException ex1)
			{
				throw new ProtocolException(904, "Could not write temporary file.");
			}
			
			if(!this.sender.isReady() && this.logonAfterProcessing)
				flushSender();

			// finish runs with the temporary file as output and the remote name as input. The
			// temporary file is then removed unless files are kept.
			this.sender.setOutputFile(tempFilename);
			this.sender.setInputFile(fileName);
			this.sender.finish();

			if (!this.engine.isKeep())
			{
	            File delFile = new File(tempFilename);
				delFile.delete();
			}
		}
		catch(ProtocolException ex)
		{
			this.logText += "[AS3Sender] ERROR: " + ex.getMessage() + "\r\n";
			if (isLogEnabled(logCategory))
			{
			    this.engine.appendFile(".log", "\r\n\r\nFAILURE: " + ex.getMessage());
			}
			if (isLogEnabled(errorCategory))
			{
			    this.engine.appendFile(".err", "FAILURE: " + ex.getMessage());
			}
			
			throw ex;
		}
		finally
		{			
			// Closes the stream only when an exception left it open.
			if(s != null)
			{
				try 
				{
					s.close();
				} 
				catch (IOException e) { }
			}			
		}			
	}

	public void setLogFilename(String value)
	{
		// Sets the base-class file name, which the constructor and reset set to "1.0".
		setFileName(value);
	}
	
	public String getLogText()
	{
		return getText();
	}
	
	public void setLogText(String value)
	{
		setText(value);
	}		

	public void setLogOption(String value)
	{
		setOptions(value);
	}

	@Override
	public void writeLog(String value, int level, String text)
	{
		if (listener != null)
			listener.writeLog(value, level, text);
	}

	@Override
	public void writeStatus(int code, String text)
	{
		if (listener != null)
			listener.writeStatus(code, text);
	}

	public String getLogOption()
	{
		return getOptions();
	}
	
	public String getLogMessage()
	{
		return getMessageText();
	}
	
	public void setRemoteHost(String value) throws ProtocolException
	{
		// setRemoteHost and setRemoteAddress both set the engine's recipient, so whichever is
		// called last wins.
		sender.setRecipient(value);
	}	
	
	public void setRemoteAddress(String value) throws ProtocolException
	{
		sender.setRecipient(value);
	}		
	
	public long getFileSize(String value) throws ProtocolException
	{
		// This method, getStoredValue, markSent and reportStatus each set the engine's input file
		// before acting, and that input file stays set for later engine calls.
		this.sender.setInputFile(value);
		return this.sender.size();
	}
	
	public String getStoredValue(String value) throws ProtocolException
	{
		this.sender.setInputFile(value);
		return this.sender.readValue();
	}	
	
	public String getSenderValue()
	{
		return this.sender.getAccountInfo();
	} 
	
	public String getContentValue()
	{
		return this.sender.getContent();
	}

	
	public void setPassword(String value) throws ProtocolException
	{
		this.sender.setPassword(value);
	}
	
	public void setAlias(String value) throws ProtocolException
	{
		this.sender.setAlias(value);		
	}
	
	public void setSubject(String value) throws ProtocolException
	{
		this.sender.setSubject(value);		
	}

	public void markSent(String value) throws ProtocolException
	{
		this.sender.setInputFile(value);
		this.sender.send();
	}
	
	public void reportStatus(String value) throws ProtocolException
	{
		this.sender.setInputFile(value);
		this.sender.receive();		
	}
	
	public void flushSender() throws ProtocolException
	{
		// Always prepares the file, unlike loadFile and saveMessage, which do so only when the
		// engine is not ready.
		this.sender.prepareFile();
	}
	
	public void resetState() throws ProtocolException
	{
		this.sender.resetState();		
	}

	
	/**
	 * After the base reset, the engine is rebuilt with the constructor's mode, level and default
	 * timeout. Password, certificates, firewall and other engine settings must therefore be
	 * applied again. The listener is kept and logged is cleared.
	 */
	@Override
	public void reset()
	{
		super.reset();
		setFileName("1.0");
		this.logged = false;
		this.sender = new As3Engine(this, clientObject);
		try
		{
			this.sender.setMode(2);
			this.sender.setLevel(3);
			setTimeout(defaultTimeout);
		}
		catch(Exception ex) {}
	}
	
	/**
	 * Connects only while logged is false, and reset clears it.
	 */
	public void sendIfNotLogged() throws ProtocolException
	{
		if(!this.logged)
		{
			this.sender.connect();
		}
	}

	@Override
	public void closeSession() throws ProtocolException {
		this.sender.closeSession();
	}

	@Override
	public void flushSession() throws ProtocolException {
		this.sender.flushSession();	
	}

	@Override
	public boolean isReady() {
		return this.sender.isReady();
	}

	@Override
	public void setDebug(boolean value) throws ProtocolException {
		this.sender.setDebug(value);
	}

	@Override
	public String getRemoteHost() {
		return this.sender.getRemoteHost();
	}

	@Override
	public void setUser(String value) {
		this.sender.setUser(value);
	}

	@Override
	public String getPassword() {
		return this.sender.getPassword();
	}

	@Override
	public void setCredentials(String value) {
		this.sender.setCredentials(value);
	}

	@Override
	public String getSubject() {
		return this.sender.getSubject();
	}

	@Override
	public void setMimeType(String value) throws ProtocolException {
		this.sender.setMimeType(value);
	}

	@Override
	public int getRetryCount() {
		return this.sender.getRetryCount();
	}

	@Override
	public void setRetryCount(int value) throws ProtocolException {
		this.sender.setRetryCount(value);
	}

	@Override
	public int getTimeout() {
		return this.sender.getTimeout();
	}

	/**
	 * Guarded because the engine is null until the constructor assigns it.
	 */
	@Override
	public void setTimeout(int value) {
		if (this.sender != null)
			this.sender.setTimeout(value);
	}
	
	@Override
	public void setEnabled(boolean value) throws ProtocolException
	{
		// The enabled state goes to the base class first, then to the engine when one exists.
		super.setEnabled(value);
		if (sender != null)
			this.sender.setEnabled(value);
	}
	
	@Override
	public void writeRecord(String value, String fileName, boolean resetColumns, long fileSize, String mimeType)
	{
		if (listener != null)
			listener.writeRecord(value, fileName, resetColumns, fileSize, mimeType);
	}

	@Override
	public void finishRow(int itemIndex) 
	{
		if (listener != null)
			listener.finishRow(itemIndex);		
	}

	@Override
	public void setString(int itemIndex, String value) 
	{
		if (listener != null)
			listener.setString(itemIndex, value);
	}

	@Override
	public void setNull(int itemIndex) 
	{
		if (listener != null)
			listener.setNull(itemIndex);
	}	
	
	@Override
	public void writeBlob(int blobIndex,long bytesWritten, int percentDone, byte[] bytes)
	{
		if (listener != null)
			listener.writeBlob(blobIndex, bytesWritten, percentDone, bytes);
	}

	@Override
	public void reportWarning(String warning)
	{
		if(listener != null)
			listener.reportWarning(warning);
	}

	@Override
	public void transferBytes(byte[] reserved, String string, String reservedString, String fileName, boolean[] reservedBooleanArray)
	{
		if(listener != null)
			listener.transferBytes(reserved, string, reservedString, fileName, reservedBooleanArray);		
	}

	@Override
	public void writeData(String mimeType, byte[] dataToWrite)
	{
		if(listener != null)
			listener.writeData(mimeType, dataToWrite);
	}

	@Override
	public void setFirewall(FirewallSettings value) throws ProtocolException 
	{
		if (sender != null)
			this.sender.setFirewall(value);
	}

	@Override
	public FirewallSettings getFirewall() 
	{
		// Returns null when no engine exists.
		return (sender != null) ? this.sender.getFirewall() : null;
	}
	
	public void setSecure(boolean value) throws ProtocolException
	{
		if (sender != null)
			this.sender.setSecure(value);
	}

	/**
	 * Reports the engine's finished state, unlike isReady, which reports whether it is ready.
	 */
	public boolean isSenderReady()
	{
		return this.sender.isFinished();
	}

	@Override
	public void setCertificate(Certificate3 value)
			throws ProtocolException {
		this.sender.setCertificate(value);		
	}

	@Override
	public Certificate3 getCertificate() {
		return this.sender.getCertificate();
	}

	@Override
	public void setSigningCertificate(Certificate3 value)
			throws ProtocolException {
		this.sender.setSigningCertificate(value);
	}

	@Override
	public Certificate3 getSigningCertificate() {
		return this.sender.getSigningCertificate();
	}

	@Override
	public int getMdnMode() {
		return this.sender.getMdnMode();
	}
	
	@Override
	public void setLevel(int value) throws ProtocolException
	{
		this.sender.setLevel(value);
	}	
}
