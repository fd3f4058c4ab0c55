package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements a client for AS4.
 */
public class As4Client extends As4ProtocolBase {
	/**
	 * Set only when the constructor's first argument is a DavOperationHandler; every fire method
	 * checks it for null before forwarding.
	 */
	private DavOperationHandler handler = null;
	private String postToFile = null;
	private boolean includeHeaders = true;
	private String messageHeaders = null;
	private String responseFile = null;
	private String responseHeaders = null;

	/**
	 * Instantiate a new AS4Client.
	 */
	public As4Client(Object p, Object wssProvider) {
		super("AS4Client", p, wssProvider);
		if (p instanceof DavOperationHandler) {
			handler = (DavOperationHandler)p;
		}
	}
	
	@Override
	protected MessageInfo parseReceipt(XmlResponseParser oParser, XmlElement oProps, int iStatus, int iNamespace) {
		// Keeps the parsed result in the receipt field so later sends reuse its message ids.
		receipt = super.parseReceipt(oParser, oProps, iStatus, iNamespace);
		return receipt;
	}

	/**
	 * Submits a new AS4 message.
	 */
	public void submitRequest() {
		// Clear all the output variables before a new request.
		clearOutput();
		// Make sure we have an URL to post the message to.
		if (StringUtils3.isEmpty(getUrl())) {
			logMessage(0, "URL is required.");
			throw new ProtocolException(1211, "URL is required.");
		}
		
		// Doing a new submit.
		parsedMessage = "";
		receipt.clear();
		attachmentState = 0;
		
		// The last two flags differ from sendRequest and sendReceipt, which pass true, false and
		// false, false.
		WssSoapComponent pWssTop = createMessage(messageFormat, "", "", false, true);
		try {
			postRequest(pWssTop);
			try {
				// Any failure while parsing is reported as error 1206, whatever its cause.
				parseUserMessage(pWssTop.getContent());
				if (StringUtils3.isEmpty(parsedMessage)) {
					// Fall back to the raw message when nothing was parsed.
					parsedMessage = rawMessage;
				}
			} 
			catch (Exception ex) {
				logMessage(0, "Could not build user message.");
				throw new ProtocolException(1206, "Could not build user message.");
			}
		}
		finally {
			// The component is disposed even when posting or parsing throws.
			if (pWssTop != null) {
				pWssTop.dispose();
			}
		}
		
		// With PostToFile set the request is only written to disk, so there is no response to read
		// or process.
		if (hasPostToFile()) {
			return;
		}
		// The response stream must be set before the receipt stream is finished and the reply
		// processed.
		responseStream = new ByteArrayInputStream(getResponseBody());
		loadResponseHeaders(getResponseHeaders());
		// Finish the receipt stream now.
		finishReceiptStream();
		// Attachments are loaded only when state 1 was reached; the state was reset to 0 before
		// this submit.
		if (attachmentState == 1) {
			// Load the attachments from the receipt.
			loadAttachments();
		}
		// Attempt to process the receipt/reply.
		processReply(getSignalContent());
		// Stored only after the reply was processed without throwing.
		storeMessage(requestInfo);
	}
	
	public void sendRequest() {
		// Clear all the output variables before a new request.
		clearOutput();
		// When the receipt is the same object as the request info, it is cleared so the request's
		// own ids are not reused.
		if (receipt == requestInfo) {
			receipt.clear();
		}

		WssSoapComponent pWssTop = createMessage("", receipt.getMessageId(), receipt.getRefToMessageId(), true, false);
		try {
			postRequest(pWssTop);
		} finally {
			if (pWssTop != null) {
				pWssTop.dispose();
			}
		}

		attachmentState = 0;
		if (hasPostToFile()) {
			return;
		}
		responseStream = new ByteArrayInputStream(getResponseBody());
		loadResponseHeaders(getResponseHeaders());
		finishResponse();
	}

	/**
	 * Unlike the submit and receipt paths, attachments are always loaded here, whatever the
	 * attachment state.
	 */
	private void finishResponse() {
		finishReceiptStream();
		loadAttachments();
		processReply(getResponseContent());
	}
	
	/**
	* Re-sends the receipt from the last message exchange, if the receipts are not being sent automatically.
	*/
	public void sendReceipt() {
		// Clear all the output variables before a new request.
		clearOutput();

		// Throws error 705 when no receipt object exists.
		if (receipt == null)
			throw new ProtocolException(705, "There is no receipt to send.");

		// Send the receipt.
		WssSoapComponent pWssTop = createMessage("", receipt.getMessageId(), receipt.getRefToMessageId(), false, false);
		try {
			postRequest(pWssTop);
		} finally {
			if (pWssTop != null) {
				pWssTop.dispose();
			}
		}

		attachmentState = 0;
		if (hasPostToFile()) {
			return;
		}
		responseStream = new ByteArrayInputStream(getResponseBody());
		loadResponseHeaders(getResponseHeaders());
		// Finish the receipt stream now.
		finishReceiptStream();
		if (attachmentState == 1) {
			// Load the attachments from the receipt.
			loadAttachments();
		}
		// Process the receipt/reply after the stream connection is dropped.
		processReply(receiptContent);
	}

	private boolean hasPostToFile() {
		return !StringUtils3.isEmpty(postToFile);
	}

	/**
	 * The request text is captured before headers are set, so it holds no HTTP headers.
	 */
	private void postRequest(WssSoapComponent pWssTop) {
		TextBuffer w = new TextBuffer();
		MimeEncoder2 me = null;
		
		try {
			pWssTop.writeTo(w);
			setRequestText(w.getText());
			
			messageHeaders = getMessageHeaders("POST");
			pWssTop.setHeaders(messageHeaders);
			
			InputStream body = null;
			// With a raw body the MIME encoder is never made, so the finally block has nothing to
			// close.
			if (useRawBody()) {
				body = pWssTop.getBodyStream();
			} else {
				me = new MimeEncoder2(mimeBoundary, "");
				pWssTop.writeParts(me.getWriter());
				pWssTop.finishParts();
				me.finish();
				
				body = me.getInputStream();
			}

			// Posting and reading the response are both skipped when writing to a file; the trace
			// still runs.
			if (!hasPostToFile())
				postBody(body);
			else
				EdiUtils.writeToFile(getHttpHeaders("POST"), includeHeaders,
						body, getContentType(),
						postToFile);
			
			if (traceLevel == 1)
				traceRequest(pWssTop.getContent());
			
			if (!hasPostToFile())
				readResponse(getUrl());
		}
		catch (Exception ex) {
			// Headers and body are logged before rethrowing as error 1212; they may be from an
			// earlier exchange when the post failed early.
			String err = "Unable to post request: " + ProtocolException.describe(ex);
			logMessage(0, err);
			logMessage(0, getResponseHeaders());
			logMessage(0, StringUtils3.toText(getResponseBody()));
			throw new ProtocolException(1212, err);
		}
		finally {
			if (me != null) {
				me.close();
			}
		}
	}

	/**
	 * Gets or sets a connection or protocol parameter.
	 * 
	 * @param pCmd
	 *            The connection or protocol parameter.
	 * @return The current value of the parameter when queried.
	 */
	@Override
	protected String config(PropertyReader pCmd) throws ProtocolException {
		if (pCmd.is("AuthScheme")) {
			if (pCmd.isGet()) {
				return getAuthScheme() + "";
			} else {
				setAuthScheme(pCmd.getInt());
			}
		} else if (pCmd.is("User")) {
			if (pCmd.isGet()) {
				return getUser() + "";
			} else {
				setUser(pCmd.getString());
			}
		} else if (pCmd.is("Password")) {
			if (pCmd.isGet()) {
				return getPassword() + "";
			} else {
				setPassword(pCmd.getString());
			}
		} else if (pCmd.is("PostToFile")) {
			if (pCmd.isGet()) {
				return postToFile;
			} else {
				postToFile = pCmd.getString();
			}
		} else if (pCmd.is("IncludeHeaders")) {
			if (pCmd.isGet()) {
				return includeHeaders ? "True" : "False";
			} else {
				includeHeaders = pCmd.getBoolean();
			}
		} else if (pCmd.is("MessageHeaders") && pCmd.isGet()) {
			return messageHeaders;
		} else if (pCmd.is("ResponseHeaders")) {
			if (pCmd.isGet()) {
				return responseHeaders;
			} else {
				responseHeaders = pCmd.getString();
			}
		} else if (pCmd.is("ResponseFile")) {
			if (pCmd.isGet()) {
				return responseFile;
			} else {
				// Setting ResponseFile processes that file at once as if it were a response.
				InputStream in = null;
				responseFile = pCmd.getString();
				try {
					in = new FileInputStream(responseFile);
					
					// Headers are read from the file only when none were given; reading stops at
					// the first empty line, which ends the header block.
					if (StringUtils3.isEmpty(responseHeaders)) {
						responseHeaders = "";
						do {
							String ln = readLine(in);
							if (ln.length() <= 0) {
								break;
							}
							responseHeaders += ln;
							responseHeaders += "\r\n";
						} while (in.available() > 0);
					}
					
					loadResponseHeaders(responseHeaders);
					// The stream is closed in the finally block, so finishResponse must consume it
					// first.
					responseStream = in;
					finishResponse();
				}
				catch (Exception ex) {
					throw new ProtocolException(ex);
				}
				finally {
					if (in != null) {
						try {
							in.close();
						}
						catch (IOException ex) {
						}
					}
				}
			}
		} else {
			return super.config(pCmd);
		}
		
		// Setters and handled commands return an empty string.
		return "";
	}

	@Override
	protected void beginTransaction() {
		super.beginTransaction();
	}

	@Override
	protected void commitTransaction() {
		super.commitTransaction();
	}

	/**
	 * Called when a Property event has been fired.
	 */
	@Override
	public void fireProperty(String k, String v) {
		super.fireProperty(k, v);
		if (handler != null) {
			handler.onProperty(k, v);
		}
	}

	/**
	 * Called when a TypedProperty event has been fired.
	 */
	@Override
	public void fireTypedProperty(String name, String value, String type, String nullValue) {
		// Unlike fireProperty, the handler is notified before the base class here.
		if (handler != null) {
			handler.onTypedProperty(name, value, type, nullValue);
		}
		super.fireTypedProperty(name, value, type, nullValue);
	}

	/**
	 * Called when a BinaryProperty event has been fired.
	 */
	@Override
	public void fireBinaryProperty(String name, String value, String type, byte[] nullValue) {
		if (handler != null) {
			handler.onBinaryProperty(name, value, type, nullValue);
		}
		super.fireBinaryProperty(name, value, type, nullValue);
	}

	/**
	 * Called when a StatusText event has been fired.
	 */
	@Override
	public void fireStatusText(int status, String message) {
		if (handler != null) {
			handler.onStatusText(status, message);
		}
	}

	/**
	 * Called when a Warning event has been fired.
	 */
	@Override
	public void fireWarning(int warncode, String warnmsg) {
		if (handler != null) {
			handler.onWarning(warncode, warnmsg);
		}
	}

	/**
	 * Called when a StatusCode event has been fired.
	 */
	@Override
	public void fireStatusCode(int status) {
		if (handler != null) {
			handler.onStatusCode(status);
		}
	}

	/**
	 * Called when an Error event has been fired.
	 */
	@Override
	public void fireError(int errorcode, String message) {
		if (handler != null) {
			handler.onError(errorcode, message);
		}
	}

	/**
	 * Called when a NameValue event has been fired.
	 */
	@Override
	public void fireNameValue(String name, String value) {
		if (handler != null) {
			handler.onNameValue(name, value);
		}
	}

	/**
	 * Called when a Record event has been fired.
	 */
	@Override
	public void fireRecord(String recordType, String values, String multiValues, String metadata, String mediaType, boolean isBlob) {
		if (handler != null) {
			handler.onRecord(recordType, values, multiValues, metadata, mediaType, isBlob);
		}
	}

	/**
	 * Called when a CloseCode event has been fired.
	 */
	@Override
	public void fireCloseCode(int closeCode) {
		if (handler != null) {
			handler.onCloseCode(closeCode);
		}
	}

	/**
	 * Called when a Chunk event has been fired.
	 */
	@Override
	public void fireChunk(int chunkNum, long chunkOffM, int chunkOffL, byte[] chunkBA) {
		if (handler != null) {
			handler.onChunk(chunkNum, chunkOffM, chunkOffL, chunkBA);
		}
	}

	/**
	 * Called when a MultiValue event has been fired.
	 */
	@Override
	public void fireMultiValue(String name, String[] values, String mediaType, boolean[] nullIndicators) {
		if (handler != null) {
			handler.onMultiValue(name, values, mediaType, nullIndicators);
		}
	}
}
