/*
 * Handles the server side of an AS4 exchange inside a servlet. readRequest loads the incoming
 * stream and headers. processRequest, or receive followed by handling, parses and processes the
 * message. Then either acknowledge sends a plain 200 OK or respond builds and writes a multipart
 * SOAP response. The integer state field orders these steps: readRequest does nothing once it is 1
 * or more, processRequest only receives while it is below 2, acknowledge stops at 4 or more, and
 * sendResponse sets it back to 0. Output goes to the file named by responseToFile, else to the
 * responseHeaders and responseBody settings, else to the servlet response.
 */
package JalraTor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receives AS4 messages through a servlet request and sends the response.
 */
public class As4ServerHandler extends As4Connector {
	/**
	 * Passed to ServletUtil.writeBody when writeAck writes the "200 OK" body to the HTTP response.
	 */
	private boolean usePrintWriter = true;
	/**
	 * When non-empty, writeResponse and writeAck write to this file instead of the HTTP response;
	 * it takes precedence over responseToString.
	 */
	private String responseFile = "";
	/**
	 * When true and no response file is set, output is captured into responseHeaders and
	 * responseBody instead of the HTTP response.
	 */
	private boolean responseToString = false;
	private String responseHeaders = "";
	private String responseBody = "";
	/**
	 * When non-empty, readRequest opens the request stream from this file and reads the header
	 * lines from the start of that stream.
	 */
	private String requestFile = "";
	/**
	 * When true, sendResponse calls updateOriginalMessage with the built SOAP message after the
	 * response has been written.
	 */
	private boolean updateOriginalSoapMessage = false;
	private boolean receiptSent = false;
	/**
	 * Set only when the constructor's listener is an OdbcBatchSink; every forwarding method checks
	 * it for null first.
	 */
	private OdbcBatchSink listener = null;

	public As4ServerHandler(Object listener, Object context) {
		super("AS4Server", listener, context);
		// The listener always goes to the base class; a typed reference is kept only for
		// OdbcBatchSink, so other listener types get no row logging.
		if (listener instanceof OdbcBatchSink) {
			this.listener = (OdbcBatchSink) listener;
		}
	}

	/**
	 * Reads the request stream and headers, from the RequestFile if set, otherwise from the HTTP request.
	 */
	public void readRequest(HttpServletRequest request) {
		// Makes readRequest a one-time step per request cycle; once state has reached 1, later
		// calls, including the one inside receive, return at once.
		if (state >= 1)
			return;
		startRequest();
		log(1, "Reading request.");
		// Reset on each call, and set to true only when the request comes from RequestFile, so
		// header parsing follows the stream's actual source.
		readHeadersFromStream = false;
		if (!ByteUtil.isNullOrEmpty(requestFile)) {
			try {
				requestStream = new FileInputStream(requestFile);
				readHeadersFromStream = true;
			} catch (IOException e) {
				throw new ProtocolException(751, ProtocolException.describe(e));
			}
		}
		// A stream already given through setRequestStream or RequestFile bypasses the servlet
		// request entirely.
		if (requestStream == null) {
			log(2, "Getting request stream from HTTP context.");
			// With no preset stream, a null request fails with code 704; this is the case when
			// receive runs without a stream set.
			if (request == null)
				throw new ProtocolException(704, "There is no valid HTTP session from which to read a request.");
			try {
				requestStream = ServletUtil.getRequestStream(request);
			} catch (Exception e) {
				throw new ProtocolException(e, 703, ProtocolException.describe(e));
			}
		}
		// Headers are collected only if none are present yet, so headers already in requestHeaders
		// are not read again.
		if (requestHeaders.size() <= 0) {
			if (readHeadersFromStream) {
				StringBuilder svalue = new StringBuilder();
				try {
					// Reads lines until an empty line, which ends the header block, or until the
					// stream has no more bytes available, and rejoins each line with CRLF; lines
					// "Content-Type: x" and "" give "Content-Type: x\r\n".
					while (true) {
						String inLine = readLine(requestStream);
						if (inLine.length() <= 0)
							break;
						svalue.append(inLine);
						svalue.append("\r\n");
						if (requestStream.available() <= 0)
							break;
					}
				} catch (Exception e) {
					throw new ProtocolException(e);
				}
				// The collected header text goes to setResponse, which passes it to
				// parseHeaderText.
				setResponse(svalue.toString());
			} else {
				try {
					log(2, "Reading request headers from HTTP context.");
					// Each header name is paired with the single value returned by
					// ServletUtil.getHeader and stored as a NamedValue.
					Enumeration names = ServletUtil.getHeaderNames(request);
					while (names.hasMoreElements()) {
						String name = (String) names.nextElement();
						String zvalue = ServletUtil.getHeader(request, name);
						NamedValue namedValue = new NamedValue(name, zvalue);
						requestHeaders.add(namedValue);
					}
				} catch (Exception e) {
					throw new ProtocolException(e, 703, ProtocolException.describe(e));
				}
			}
		}
		finishRequest();
		log(1, "Finished reading request.");
	}

	/**
	 * Sends a 200 OK response unless the request was already acknowledged or no reply is configured.
	 */
	public void acknowledge(HttpServletResponse response) throws ProtocolException {
		// A state of 4 or more means writeAck has already been attempted, so a second call writes
		// nothing.
		if (state >= 4) {
			log(2, "Request was already acknowledged, no Ack will be sent.");
			return;
		}
		// Receipt mode 0 returns before the try block, so neither the state nor the resources are
		// touched; modes 1, 2 and any other value go on to write the ack.
		if (receiptMode == 0)
			return;
		else if (receiptMode == 2) {
			log(1, "200 OK returned to client (no receipt requested).");
		} else if (receiptMode == 1) {
			log(1, "200 OK returned to client.\r\nAsynchronous receipt to sender requested.");
		}
		try {
			this.writeAck(response);
		} finally {
			// The state and the resource release are set in finally, so they happen even when
			// writeAck throws; a later acknowledge then returns early.
			state = 4;
			resources.release();
		}
	}

	public void processRequest() {
		// Below state 2, receive first calls readRequest with no servlet request, so the stream
		// must come from RequestFile or setRequestStream, unless an earlier readRequest already
		// moved the state on.
		if (state < 2)
			this.receive();
		handleMessage(inboundMessage);
	}

	/**
	 * Must be called before readRequest to take effect, because readRequest only looks to the
	 * servlet when this is null.
	 */
	public void setRequestStream(InputStream value) {
		requestStream = value;
	}

	/**
	 * Returns the handler's own Vector, the same one readRequest fills.
	 */
	public Vector getRequestHeaders() {
		return requestHeaders;
	}

	/**
	 * Gets or sets a configuration setting of this handler; other settings go to the base class.
	 */
	@Override
	protected String handleProperty(PropertyReader reader) throws ProtocolException {
		// For each recognised name, a query returns the current value as a string; otherwise the
		// value is stored and the method ends by returning "".
		if (reader.matches("UsePrintWriter")) {
			if (reader.isQuery())
				return "" + usePrintWriter;
			usePrintWriter = reader.getBoolean();
		} else if (reader.matches("responseToFile")) {
			if (reader.isQuery())
				return "" + responseFile;
			responseFile = reader.getString();
		} else if (reader.matches("responseToString")) {
			if (reader.isQuery())
				return "" + responseToString;
			responseToString = reader.getBoolean();
			// Only enabling switches the output mode to 2; setting false leaves the output mode as
			// it was.
			if (responseToString)
				setOutputMode(2);
		} else if (reader.matches("responseHeaders")) {
			if (reader.isQuery())
				return "" + responseHeaders;
			responseHeaders = reader.getString();
		} else if (reader.matches("responseBody")) {
			if (reader.isQuery())
				return "" + responseBody;
			responseBody = reader.getString();
		} else if (reader.matches("RequestFile")) {
			if (reader.isQuery())
				return "" + requestFile;
			requestFile = reader.getString();
		} else if (reader.matches("updateOriginalSoapMessage")) {
			if (reader.isQuery())
				return "" + updateOriginalSoapMessage;
			updateOriginalSoapMessage = reader.getBoolean();
		} else {
			// Names not matched here are handled by the base class.
			return super.handleProperty(reader);
		}
		return "";
	}

	private void sendResponse(HttpServletResponse response) {
		responseText = "";
		// Captured before state is reset to 0 on the next line; state 2 is treated as a receipt
		// request for the empty-partition check below.
		boolean hasReceiptRequest = (state == 2);
		state = 0;
		boolean hasPartition = false;
		// hasPartition becomes true as soon as one MessageEntry reports isAvailable.
		if (messages != null) {
			for (int i = 0; i < messages.size(); i++) {
				if (((MessageEntry) messages.get(i)).isAvailable()) {
					hasPartition = true;
					break;
				}
			}
		}
		if (hasReceiptRequest && !hasPartition) {
			// The EBMS:0006 EmptyMessagePartitionChannel error is added only when bit 0 of the
			// options is set; options 3 adds it, options 2 does not.
			if (1 == (1 & this.getOptions())) {
				ErrorInfo error = new ErrorInfo("EBMS:0006", 0, "The MPC " + mpc + " is empty!", "EmptyMessagePartitionChannel");
				error.setDetail(getErrorDetail());
				errors.add(error);
			}
		}
		String actor = "";
		String role = "";
		// Actor and role are taken from receiptSettings only in receipt mode 0 with non-empty
		// settings; in every other case they stay empty.
		if (receiptMode == 0) {
			if (receiptSettings != null && !receiptSettings.isEmpty()) {
				actor = receiptSettings.getActor();
				role = receiptSettings.getRole();
			}
		}
		WssSoapComponent soap = this.buildResponse(responseKind, actor, role, false, hasPartition);
		MimeEncoder2 mimeEncoder = null;
		try {
			// The MIME headers are written to a separate text buffer first, and the multipart body
			// is written through the encoder. finish must run before writeResponse reads the
			// encoder's length and content.
			TextBuffer response_header = new TextBuffer();
			soap.writeMimeHeader(response_header);
			mimeEncoder = new MimeEncoder2(outputConfig, "");
			soap.setOutput(mimeEncoder.getOutputStream());
			soap.writeMultipart();
			mimeEncoder.finish();
			// In receipt mode 1 the SOAP message of the response is also stored through
			// saveReceipt before it is written out.
			if (receiptMode == 1) {
				this.saveReceipt(soap.getSoapMessage());
			}
			writeResponse(response, response_header.toString(), mimeEncoder);
			// Runs only after writeResponse returns, so the original message is not updated when
			// writing fails.
			if (updateOriginalSoapMessage) {
				updateOriginalMessage(soap.getSoapMessage());
			}
		} catch (Exception e) {
			String err_msg = "Could not send response: " + ProtocolException.describe(e);
			this.log(0, err_msg);
			throw new ProtocolException(1206, err_msg);
		} finally {
			// The SOAP component is reset and the encoder closed whether or not sending succeeded.
			if (soap != null) {
				soap.reset();
			}
			if (mimeEncoder != null) {
				mimeEncoder.close();
			}
		}
	}

	@Override
	protected void resetState() {
		// Clears the request and response info text after the base reset.
		super.resetState();
		requestInfo = "";
		responseInfo = "";
	}

	@Override
	public void setProperty(String propertyName, String propertyValue) {
		// The property is applied by the base class first, then the name and value are logged to
		// the OdbcBatchSink if one is present.
		super.setProperty(propertyName, propertyValue);
		if (this.listener != null) {
			this.listener.logPair(propertyName, propertyValue);
		}
	}

	@Override
	public void notifyPart(String httpMethod, String url, String requestHeaders, String requestBody) {
		if (this.listener != null) {
			this.listener.logRow(httpMethod, url, requestHeaders, requestBody);
		}
		super.notifyPart(httpMethod, url, requestHeaders, requestBody);
	}

	@Override
	public void notifyBinaryPart(String httpMethod, String url, String requestHeaders, byte[] requestBody) {
		if (this.listener != null) {
			this.listener.logBinaryRow(httpMethod, url, requestHeaders, requestBody);
		}
		super.notifyBinaryPart(httpMethod, url, requestHeaders, requestBody);
	}

	@Override
	public void notifyStatus(int statusCode, String statusMessage) {
		if (this.listener != null) {
			this.listener.logIndexed(statusCode, statusMessage);
		}
	}

	@Override
	public void notifyFlags(String httpMethod, String[] headerFields, String httpResponseHeaders,
			boolean[] httpResponseBody) {
		// Like notifyStatus, this only logs to the sink and does not call the base class.
		if (this.listener != null) {
			this.listener.logArrayRow(httpMethod, headerFields, httpResponseHeaders, httpResponseBody);
		}
	}

	public String getMessageText() {
		return this.readMessageText();
	}

	public void setResponse(String value) {
		this.parseHeaderText(value);
	}

	public void respond(HttpServletResponse response) {
		// Resources are released even when sendResponse throws.
		try {
			this.sendResponse(response);
		} finally {
			resources.release();
		}
	}

	/**
	 * Writes the response to the ResponseFile, to the responseHeaders/responseBody settings,
	 * or to the HTTP response.
	 */
	protected void writeResponse(HttpServletResponse response, String headerText, MimeEncoder2 transcoder) {
		ProtocolException error = null;
		// The output target is chosen in this order: the response file, then the string settings,
		// then the HTTP response; the first two copy the whole encoded body into a ByteQueue.
		if (ByteUtil.isNullOrEmpty(responseFile) == false) {
			ByteQueue buffer = new ByteQueue();
			try {
				transcoder.copyTo(buffer);
				EdiUtils.writeToFile(headerText, buffer.toByteArray(), responseFile);
			} catch (Exception ex) {
				throw new ProtocolException(ex);
			}
		} else if (responseToString) {
			responseHeaders = headerText;
			ByteQueue buffer = new ByteQueue();
			try {
				transcoder.copyTo(buffer);
				this.responseBody = ByteUtil.bytesToString(buffer.toByteArray());
			} catch (Exception ex) {
				throw new ProtocolException(ex);
			}
		} else {
			if (response == null)
				throw new ProtocolException(721,
						"There is no HTTP session in which to send a response.");
			try {
				// The header text built by the SOAP component is split back into name/value pairs,
				// and each pair is added to the servlet response.
				HeaderParser parser = new HeaderParser();
				parser.setRawText(headerText);
				parser.parse();
				for (int i = 0; i < parser.size(); i++) {
					ServletUtil.addHeader(response, parser.getHeaderName(i), parser.getHeaderValue(i));
				}
				// The encoder's length is narrowed to int for the Content-Length header.
				ServletUtil.setContentLength(response, (int) transcoder
						.getLength());
				ServletUtil.writeStream(response, transcoder.getInputStream());
			} catch (Exception ex) {
				// The failure is logged and thrown after the catch; a ProtocolException keeps its
				// own code, and any other exception is wrapped with code 771.
				log(0, ProtocolException.describe(ex));
				if (ex instanceof ProtocolException) {
					error = (ProtocolException) ex;
				} else {
					String errMsg = "Cannot send response: " + ProtocolException.describe(ex);
					error = new ProtocolException(ex, 771, errMsg);
				}
			}
			if (error != null) {
				throw error;
			}
		}
	}

	/**
	 * Writes a 200 OK to the ResponseFile, to the responseHeaders/responseBody settings,
	 * or to the HTTP response.
	 */
	protected void writeAck(HttpServletResponse response) {
		// The ack body is the 6-character text "200 OK" and uses the same output priority as
		// writeResponse.
		boolean writeToAFile = (ByteUtil.isNullOrEmpty(responseFile) == false);
		String zvalue = "200 OK";
		if (writeToAFile) {
			EdiUtils.writeToFile("", ByteUtil.toBytes(zvalue), responseFile);
		} else if (responseToString) {
			// In string mode the headers are just "Content-Length: 6", with the same text as the
			// body.
			responseHeaders = "Content-Length: " + zvalue.length();
			responseBody = zvalue;
		} else {
			if (response == null)
				throw new ProtocolException(721,
						"There is no HTTP session in which to send a response.");
			try {
				ServletUtil.setStatus(response, 200);
				// With suppressBody, the HTTP response carries status 200 and Content-Length 0 and
				// no body.
				if (suppressBody == false) {
					ServletUtil.setContentLength(response, zvalue.length());
					ServletUtil.writeBody(response, zvalue, usePrintWriter);
				} else {
					ServletUtil.setContentLength(response, 0);
				}
			} catch (Exception ex) {
				throw new ProtocolException(771,
						ProtocolException.describe(ex));
			}
		}
	}

	public void receive() {
		// Passes a null request, so this works only when a stream is preset or readRequest has
		// already run; parseRequest then runs in either case.
		this.readRequest(null);
		this.parseRequest();
	}
}
