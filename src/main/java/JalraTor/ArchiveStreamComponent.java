package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ArchiveStreamComponent compresses a single file, stream or byte array into an
 * archive and decompresses it again. Streams and byte arrays take precedence over
 * the corresponding file names when they are set.
 */
public class ArchiveStreamComponent extends StreamingSink implements ByteArrayWriter {


	private InputStream sourceStream = null;
	

	private String fileComment = "";

	private String fileName = "";
	
	private byte [] archiveBytes = EMPTY_BYTES;

	/**
	 * Creates a new <code>ArchiveStreamComponent</code> instance.
	 */
	public ArchiveStreamComponent(Object t, Object sample) {
		super(sample);

		// Only an Http3Frame is kept as the progress listener. Any other object leaves the
		// inherited listener unchanged.
		if (t instanceof Http3Frame) {
			progressListener = (Http3Frame) t;
		}
	}


    /**
     * Receives bytes written by the codec and reports the progress.
     *
     * @param buffer  the buffer with the written bytes
     * @param offset  the offset that the bytes start
     * @param len     the number of bytes written
     */
    @Override
    public void write(byte[] buffer, int offset, int len) {
    	// Only the length is reported along with the running totals. The offset is not used, so
    	// the listener gets the buffer as it was passed in.
    	reportProgress(buffer, len, archiveName, bytesProcessed);
    }

	
	/**
	* The name of the file to compress or to decompress into.
	*/
	public String getTargetFileName() {
		return fileName;
	}
	
	
	
	/**
	 * Rejected only while a compression is running, since compress sets state 2. During
	 * decompression, which sets state 3, the name can still be changed.
	 */
	public void setTargetFileName(String path) throws ProtocolException {

		if (state == 2) {
			throwError(125, "Component is busy.");
		}

		// Stored in platform form, so later FileInputStream and FileOutputStream calls get a
		// native path.
		fileName = toPlatformPath(path);
	}

	public void writeArchive(byte[] barr) throws ProtocolException {
		if (isBusy()) {
			throwError(125, "Component is busy.");
		}
		finishStream();
		isTextSafe(barr);
		this.archiveName = "";
	}


	/**
	* Uses the given bytes as the data to compress.
	*/
	public void setArchiveBytes(byte[] barr) {
		if (isBusy()) {
			throwError(125, "Component is busy.");
		}
		// Ends any earlier stream before the new bytes replace it as the source.
		finishStream();
		
		ByteArrayInputStream stream = new ByteArrayInputStream(barr);
		// The same array is kept, not a copy, so getArchiveBytes returns the caller's array.
		archiveBytes = barr;
		
		setSourceStream(stream);
	}

	
	/**
	* The bytes set by {@link #setArchiveBytes(byte[])}, never null.
	*/
	public byte[] getArchiveBytes() {
		
		// Covers a caller passing null to setArchiveBytes. Callers always get a non-null array.
		if (archiveBytes == null) {
			return EMPTY_BYTES;
		}
		return archiveBytes;
	}


	/**
	* Reads or writes the property values handled by this component.
	*/
	@Override
	protected String processConfig(PropertyReader config)
	throws ProtocolException
	{

		// A query returns whether output is streamed. A set stores the value as the streaming
		// flag.
		if (config.matches("writetoprogressevent")) {
			if (config.isQuery()) {
				return "" + isStreamingOutput();
			} else {
				setStreamingOutput(config.getBooleanValue());
				return "";
			}
		} 	
		else if (config.matches("FileComment")) {
			if (config.isQuery()) {
				return fileComment;
			} else {
				fileComment = config.getValue();
				return "";
			}
		} else {
			return super.processConfig(config);
		}
	}


	public void setSourceStream(InputStream str) {
		sourceStream = str;
	}



	@Override
	protected void finish() {
	}
	

	/**
	* Compresses the source stream, or the target file when no stream is set, into the archive.
	*/
	public void compress()
	throws ProtocolException
	{

		if (isBusy()) {
			throwError(125, "Component is busy.");
		}
		// One-element array so listeners can set the cancel flag by reference.
		boolean[] cancel = new boolean[1];
		cancel[0] = false;	
		
		// listeners may cancel before the compression starts
		notifyEvent(0, cancel);
		if (cancel[0]) return;
		
		// An output stream set by the caller takes precedence over the archive file name.
		OutputStream s = outputStream;

		if (s == null) {
			try {	
				s = new FileOutputStream(archiveName);	
			} catch (IOException d){
				throw new ProtocolException(112, "Unable to write to specified archive file.");
			}
		}
	
		// A source stream (including one from setArchiveBytes) takes precedence over the target
		// file name.
		InputStream t = sourceStream;
			
		if (t == null) {
			try {	
				t = new FileInputStream(fileName);	
			} catch (IOException d){
				throw new ProtocolException(111, "File " + fileName + " not found.");
			}
		}		
		
		try {
			
			// State 2 marks the component busy, so setTargetFileName and the isBusy checks refuse
			// changes mid-run.
			state = 2;
			// available() is only an estimate of the remaining bytes. Progress percentages rest on
			// it.
			totalSize = t.available();

			LzwCodec.compress(t, s, 
        	     progressListener, totalSize);

			setPercentComplete(0);
			setBytesProcessed(0);
			
		} catch (IOException e0) {
			throw new ProtocolException(150, e0.getMessage());
		} finally {
			// Runs even on failure, so the component never stays busy after an exception.
			state = 1;
			try {
				// A caller-supplied output stream stays open unless closeStreamAfterCompress is
				// set. A stream opened here on the archive file is always closed.
				if (closeStreamAfterCompress || outputStream == null) {
					if (s != null) s.close();
				}
		
				// The input is always closed, including a caller-supplied source stream.
				if (t != null) t.close();
				
			} catch (IOException eh) {}
		}
		
		
	}
	
	
	/**
	 * Decompresses the archive file - Ignores archive property if inputstream property is set.
	 */
	public void decompress()
	throws ProtocolException
	{
		aborted = false;
		if (isBusy()) {
			throwError(125, "Component is busy.");
		}
		
		// Without either an input stream or an archive name there is nothing to read.
		if ((inputStream) == null && (archiveName.equals(""))) {
		    throwError(119, "A valid archive stream or filename must be specified.");
		}
		
		// Derives the output name from the archive name when writing to a file and no target is
		// set. For example, "data.Z" gives "data", and "data.gz" gives "data.gz.uncompressed".
		if ((writeToFile && fileName.length() == 0)) {
		
			String f = getFileName(archiveName);
			String y;
			// Remove .Z from the archive name
			
			if (f.endsWith(".Z")) {
				 y = f.substring(0, f.lastIndexOf(".Z"));
			} else {
				 y = f + ".uncompressed"; 
			}
			
			fileName = ((fileName.length() == 0) ? y : fileName);
		} 

		InputStream s = inputStream;
		OutputStream t = null;
	
		try {
			if (s == null) {
				s = new FileInputStream(archiveName);
			}
			
			// When writeToFile is off, t stays null and the codec receives no output stream.
			if (writeToFile) {
				// Parent directories are created first so FileOutputStream does not fail on a
				// missing folder.
				createParentDirectories(fileName);		
				t = new FileOutputStream(fileName);	
			} 
		} catch (IOException ex) {
			throw new ProtocolException(ex);
		}
		
		try {
			
			// State 3 marks decompression as busy.
			this.state = 3;

			boolean [] cancel = new boolean[1];
			cancel[0] = false;	
			
			// The cancel flag is not checked here, so decompression continues even if a listener
			// sets it.
			notifyEvent(0, cancel);
			
			totalSize = s.available();
			
			LzwCodec.decompress(s, t, 
        	     progressListener, totalSize);
        	
			setPercentComplete(0);
			setBytesProcessed(0);
			
    	} catch (IOException e) {
    		throw new ProtocolException(e);
    	} finally {
			// Resets to 0, not 1 as compress does. Both streams, including a caller-supplied
			// input, are always closed.
			state = 0;
			try {
				if (s != null) s.close();
				if (t != null) t.close();
			} catch (IOException en) {}
    	}
	}
	
	
	/**
	* Resets the components properties to their default values.
	*/
	public void reset() {
		// Restores every property to its default and drops the source stream and bytes.
		setArchiveName("");
		setSuppressPrompts(false);
		setStreamingOutput(false);
		setEncoding2("");
		aborted = false;
		sourceStream = null;
		archiveBytes = EMPTY_BYTES;
		fileName =  "";
		fileComment = "";
	}
}
