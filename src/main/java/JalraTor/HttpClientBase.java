package JalraTor;

/**
 * Runs a request with subclass hooks before and after it, and returns the response data collected
 * in buffer by appendChunk. An error caught while buffering is thrown again on every later read.
 */
public abstract class HttpClientBase {
	
	protected ConnectorException lastError;
	protected DataBuffer buffer = new DataBuffer();
	
	protected abstract void beforeRequest(HttpRequest req);
	protected abstract void afterRequest(HttpRequest req);
	
	/**
	 * Fetches the HTTP text using the specified request.
	 * @param req The HTTP request.
	 * @param method The HTTP method (GET, POST, etc.) @return The text returned by the source. 
	 */
	public String fetchText(HttpRequest req, String method) throws ConnectorException {
		return fetchTextWithCharset(req, method, null);
	}

	/**
	 * Fetches the HTTP text using the specified request and charset.
	 * @param req The HTTP request.
	 * @param method The HTTP method.
	 * @param charsetName The encoding charset.
	 * @return The encoded text.
	 */
	public String fetchTextWithCharset(HttpRequest req, String method, String charsetName)
			throws ConnectorException {
		beforeRequest(req);
		// The hooks run around execute in a fixed order. The response is read only after
		// afterRequest, so anything that hook does is seen by the reader.
		req.execute(method);
		afterRequest(req);
		return readTextAs(charsetName);
	}

	/**
	 * Fetches the response bytes using the specified request.
	 * @param request The request to invoke.
	 * @param method The HTTP method.
	 * @return The raw bytes returned by the source. 
	 */
	public byte[] fetchBytes(HttpRequest request, String method) throws ConnectorException {
		beforeRequest(request);
		request.execute(method);
		afterRequest(request);
		return readBytes();
	}
	
	/** 
	 * Return response as a String.
	 * @param req Properly set up HttpRequest object.
	 */
	public String post(HttpRequest req) throws ConnectorException {
		return fetchTextWithCharset(req, "POST", null);
	}
	
	/**
	 * Return response as a String.
	 * @param req properly set up HttpRequest object.
	 * @param content character encoding of the response.
	 */
	public String postWithBody(HttpRequest req, String content) throws ConnectorException {
		return fetchTextWithCharset(req, "POST", content);
	}

	/**
	 * Return response as a String.
	 * @param req properly set up HttpRequest object.
	 */
	public String get(HttpRequest req) throws ConnectorException {
		return fetchTextWithCharset(req, "GET", null);
	}

	/**
	 * Return response as a String.
	 * @param req properly set up HttpRequest object.
	 * @param content character encoding of the response.
	 */
	public String getWithBody(HttpRequest req, String content) throws ConnectorException {
		return fetchTextWithCharset(req, "GET", content);
	}
	
	/**
	 * Clear accumulated data.
	 */
	public void resetBuffer() {
		buffer.clear();
	}
	
	/**
	 * Retrieve the current buffer as a string.
	 */
	public String readText() throws ConnectorException {
		return readTextAs(null);
	}
	
	/**
	 * Retrieve the current buffer as a string, using a specific character
	 * encoding.
	 * @param charsetName Optional character encoding. If null or empty, the default is used.
	 */
	public String readTextAs(String charsetName) throws ConnectorException {
		// An error met while buffering is thrown before any read, so no partial text is returned.
		// lastError is never cleared in this class, so every later read also throws.
		if (lastError != null)
			throw lastError;
		
		// A null or empty name uses the buffer's own decoding. Any other name changes the buffer's
		// encoding for later reads too.
		if (StringUtils3.isNullOrEmpty(charsetName))
			return buffer.getText();
		
		buffer.setEncoding(charsetName);
		return buffer.getEncodedText();
	}
	
	/**
	 * Retrieve the contents of the buffer as a stream of raw bytes.
	 */
	public byte[] readBytes() throws ConnectorException {
		if (lastError != null)
			throw lastError;
		
		return buffer.toByteArray();
	}

	// The following callbacks do nothing by default; subclasses may override them.

	public void writeCodeText(int directive, String value) { };

	public void writeNamedCount(String name, int directive, String value) { }
	
	public void writeIndexedText(int directive, String value) { }
	
	public void writeCode(int directive) { }
	
	public void writeStatusText(int name, String directive) { }
	
	public void writePair(String name, String directive) { }
	
	public void writeTriple(int directive, String name, String value) { }
	
	public void writeFlagged(String name, boolean[] directive) { }
	
	public void writeRecord(String directive, String name, String value, String anEncrypted, String label, boolean position) { }

	public void writeBlob(byte[] name, String directive, String value, String anEncrypted, boolean[] position) { }
	
	public void writeLabel(String value) { }
	
	public void writeLength(int directive) { }

	public void writeNamedIndex(String directive, int name, String value) { }
	
	/**
	 * Appends a chunk of data to the receive buffer when the content type is 1.
	 * The first error is kept and later chunks are ignored.
	 * @param contentType The content type.
	 * @param chunk A chunk of data to be appended.
	 * @param startIndex The index of the first byte to copy.
	 * @param len The number of bytes to copy.
	 */
	public void appendChunk(int contentType, byte[] chunk, int startIndex, int len) {
		// Only content type 1 is buffered. Chunks of any other type are dropped.
		if (contentType != 1)
			return;
		
		// Once an append fails, all later chunks are dropped, so the buffer keeps only the data
		// read before the failure.
		if (lastError == null) {
			   try {
				buffer.append(chunk, startIndex, len);
			} catch (ConnectorException ce) {
				lastError = ce;
			}
		}
	}
}
