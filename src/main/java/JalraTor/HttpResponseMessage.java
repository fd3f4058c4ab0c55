package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receives RosettaNet messages over HTTP and writes the responses.
 */

public class HttpResponseMessage extends TimedSession {
  /**
   * Set from x-RN-Response-Type only for version 2.0 requests; it stays at its last value for
   * version 1.1.
   */
  private int responseType = 0; // 0 = sync, 1 = async
  private int rnVersion = 1; // 0 = version 1.1, 1 = version 2.0
  private int statusCode = 200;
  private RequestReader httpRequest = null;
  private byte[] digestBytes = Constants.EMPTY_BYTES;
  private MessageHandler listener = null;
  private MessageSettings message = null;
  private boolean normalizeCrlf = false;
  /**
   * 1 forces version 1.1, 2 forces version 2.0, and any other non-zero value makes processRequest
   * throw.
   */
  private int expectedVersion = 0; // 0 = detect from the request headers
  private String responseFilePath = "";
  private boolean outputReady = false;

  /**
   * Initializes a new instance of the HttpResponseMessage class.
   * 
   * @param wrappedListener An object implementing the MessageHandler interface.
   * @param context The connection context.
   */
  public HttpResponseMessage(Object wrappedListener, Object context) {
    super(context);

    httpRequest = new RequestReader();
    message = new MessageSettings(context);
    if (wrappedListener instanceof MessageHandler) {
      listener = (MessageHandler) wrappedListener;
    }
  }

  /**
   * Returns list of parsed attachments.
   * 
   * @return List of parsed attachments.
   */
  public Vector getAttachments() {
    return message.getAttachments();
  }

  /**
   * Gets the message ID.
   * 
   * @return The message ID.
   */
  public String getMessageId() {
    return message.getMessageId();
  }

  /**
   * Gets the number of attachments.
   * 
   * @return The number of attachments.
   */
  public int getAttachmentCount() {
    return message.getAttachmentCount();
  }

  /**
   * Gets the response type.
   * 
   * @return The response type.
   */
  public int getResponseType() {
    return responseType;
  }

  /**
   * Gets the RosettaNet version.
   * 
   * @return The RosettaNet version.
   */
  public int getRnVersion() {
    return rnVersion;
  }

  /**
   * Gets the sender ID.
   * 
   * @return The sender ID.
   */
  public String getSenderId() {
    return message.getSenderId();
  }

  /**
   * Gets the sender certificate.
   * 
   * @return The sender certificate.
   */
  public Certificate2 getSenderCertificate() {
    return message.getSenderCertificate();
  }

  /**
   * Gets the signature algorithm.
   * 
   * @return The signature algorithm.
   */
  public String getSignatureAlgorithm() {
    return OidMapper.safeHashNameFromOid(message.getSignatureAlgorithmOid());
  }

  /**
   * Gets the recipient certificate.
   * 
   * @return The recipient certificate.
   */
  public Certificate2 getRecipientCertificate() {
    return message.getRecipientCertificate();
  }

  /**
   * Gets the signer certificate.
   * 
   * @return The signer certificate.
   */
  public Certificate2 getSignerCertificate() {
    return message.getSignerCertificate();
  }

  /**
   * Gets the sending partner ID from the header.
   * 
   * @return The sender partner ID.
   */
  public String getFromPartnerId() {
    return message.getFromPartnerId();
  }

  /**
   * Gets the receiving partner ID from the header.
   * 
   * @return The receiver partner ID.
   */
  public String getToPartnerId() {
    return message.getToPartnerId();
  }

  /**
   * Gets the code identifying the sending partner-type.
   * 
   * @return The partner-type code.
   */
  public String getFromPartnerType() {
    return message.getFromPartnerType();
  }

  /**
   * Gets the code identifying the receiving partner-type.
   * 
   * @return The partner-type code.
   */
  public String getToPartnerType() {
    return message.getToPartnerType();
  }

  /**
   * The name of the document type.
   * 
   * @return The document type.
   */
  public String getDocumentType() {
    return message.getDocumentType();
  }

  /**
   * The version of the document type.
   * 
   * @return The version of the document type.
   */
  public String getDocumentVersion() {
    return message.getDocumentVersion();
  }

  /**
   * Top action
   * 
   * @return action name
   */
  public String getActionName() {
    return message.getActionName();
  }

  /**
   * version of the action
   * 
   * @return action version
   */
  public String getActionVersion() {
    return message.getActionVersion();
  }

  /**
   * The process type of the message.
   * 
   * @return The process type.
   */
  public String getProcessType() {
    return message.getProcessType();
  }

  /**
   * The version of the process pertaining to the message.
   * 
   * @return The version of the process type.
   */
  public String getProcessVersion() {
    return message.getProcessVersion();
  }

  /**
   * @return true if encrypted, false otherwise
   */
  public boolean isEncrypted() {
    return message.isEncrypted();
  }

  /**
   * @return The partner message Id
   */
  public String getPartnerMessageId() {
    return message.getPartnerMessageId();
  }

  /**
   * Gets the sender role code
   * 
   * @return The sender role code
   */
  public String getSenderRole() {
    return message.getSenderRole();
  }

  /**
   * @return true if signed
   */
  public boolean isSigned() {
    return message.isSigned();
  }

  /**
   * Gets the reciever role code
   * 
   * @return The reciever role code
   */
  public String getReceiverRole() {
    return message.getReceiverRole();
  }

  /**
   * @return the service name
   */
  public String getServiceName() {
    return message.getServiceName();
  }

  /**
   * @return the service version
   */
  public String getServiceVersion() {
    return message.getServiceVersion();
  }

  /**
   * @return true if notification is required
   */
  public boolean isNotificationRequired() {
    return message.isNotificationRequired();
  }

  /**
   * @return The process code value
   */
  public String getProcessCodeValue() {
    return message.getProcessCodeValue();
  }

  /**
   * @return The attachment name
   */
  public String getAttachmentName() {
    return message.getAttachmentName();
  }

  /**
   * @return The document name
   */
  public String getDocumentName() {
    return message.getDocumentName();
  }

  /**
   * @return The document ID
   */
  public String getDocumentId() {
    return message.getDocumentId();
  }

  /**
   * @return true if an acknowledgement is required
   */
  public boolean isAcknowledgementRequired() {
    return message.isAcknowledgementRequired();
  }

  /**
   * @return The acknowledgement value
   */
  public String getAcknowledgementValue() {
    return message.getAcknowledgementValue();
  }

  /**
   * Gets the error code
   * 
   * @return The error code
   */
  public String getErrorCode() {
    return message.getErrorCode();
  }

  /**
   * Gets the error text
   * 
   * @return The error text
   */
  public String getErrorText() {
    return message.getErrorText();
  }

  /**
   * Gets the error detail
   * 
   * @return The error detail
   */
  public String getErrorDetail() {
    return message.getErrorDetail();
  }

  /**
   * Gets the timestamp
   * 
   * @return The timestamp
   */
  public String getTimestamp() {
    return message.getTimestamp();
  }

  /**
   * Gets the request time
   * 
   * @return The request time
   */
  public String getRequestTime() {
    return message.getRequestTime();
  }

  /**
   * Gets the retry count
   * 
   * @return The retry count
   */
  public int getRetryCount() {
    return message.getRetryCount();
  }

  /**
   * Gets the partner name
   * 
   * @return The partner name
   */
  public String getPartnerName() {
    return message.getPartnerName();
  }

  /**
   * Gets the partner type
   * 
   * @return The partner type
   */
  public String getPartnerType() {
    return message.getPartnerType();
  }

  /**
   * Gets the partner role
   * 
   * @return The partner role
   */
  public String getPartnerRole() {
    return message.getPartnerRole();
  }

  /**
   * Gets the partner ID
   * 
   * @return The partner ID
   */
  public String getPartnerId() {
    return message.getPartnerId();
  }

  /**
   * Gets the attachment list
   * 
   * @return The attachment list
   */
  public Vector getAttachmentList() {
    return message.getAttachmentList();
  }

  /**
   * Gets the pending flag
   * 
   * @return true if pending
   */
  public boolean isPending() {
    return message.isPending();
  }

  /**
   * Gets the pending value
   * 
   * @return The pending value
   */
  public String getPendingValue() {
    return message.getPendingValue();
  }

  /**
   * Gets the pending ID
   * 
   * @return The pending ID
   */
  public String getPendingId() {
    return message.getPendingId();
  }

  /**
   * Gets the pending status
   * 
   * @return The pending status
   */
  public String getPendingStatus() {
    return message.getPendingStatus();
  }

  /**
   * Sets the sender ID.
   * 
   * @param value The sender ID.
   */
  public void setSenderId(String value) throws ProtocolException {
    message.setSenderId(value);
  }

  /**
   * Sets the status value.
   * 
   * @param value Code to be set.
   */
  public void setStatusValue(int value) throws ProtocolException {
    message.setStatusValue(value);
  }

  /**
   * Sets the message ID.
   * 
   * @param value The message ID to use.
   */
  public void setMessageId(String value) throws ProtocolException {
    message.setMessageId(value);
  }

  /**
   * Sets the sender certificate.
   * 
   * @param value A certificate, or null.
   */
  public void setSenderCertificate(Certificate2 value) throws ProtocolException {
    message.setSenderCertificate(value);
  }

  /**
   * Sets the recipient certificate.
   * 
   * @param value A certificate.
   */
  public void setRecipientCertificate(Certificate2 value) throws ProtocolException {
    message.setRecipientCertificate(value);
  }

  /**
   * Sets the signer certificate.
   * 
   * @param value A certificate.
   */
  public void setSignerCertificate(Certificate2 value) throws ProtocolException {
    message.setSignerCertificate(value);
  }

  /**
   * Sets the sending partner ID to use in the header.
   * 
   * @param value The partner ID.
   */
  public void setFromPartnerId(String value) throws ProtocolException {
    message.setFromPartnerId(value);
  }

  /**
   * Sets the receiving partner ID to use in the header.
   * 
   * @param value The partner ID.
   */
  public void setToPartnerId(String value) throws ProtocolException {
    message.setToPartnerId(value);
  }

  /**
   * Sets the code identifying the sending partner-type.
   * 
   * @param value The partner-type code.
   */
  public void setFromPartnerType(String value) throws ProtocolException {
    message.setFromPartnerType(value);
  }

  /**
   * Sets the code identifying the receiving partner-type.
   * 
   * @param value The partner-type code.
   */
  public void setToPartnerType(String value) throws ProtocolException {
    message.setToPartnerType(value);
  }

  /**
   * Sets the name of the document type.
   * 
   * @param value The document type.
   */
  public void setDocumentType(String value) throws ProtocolException {
    message.setDocumentType(value);
  }

  /**
   * Sets the document type version.
   * 
   * @param value The document type version.
   */
  public void setDocumentVersion(String value) throws ProtocolException {
    message.setDocumentVersion(value);
  }

  /**
   * Sets the name of the action.
   * 
   * @param value The action name.
   */
  public void setActionName(String value) throws ProtocolException {
    message.setActionName(value);
  }

  /**
   * Set the RosettaNet version for the action.
   * 
   * @param value The RosettaNet version of the action.
   */
  public void setActionVersion(String value) throws ProtocolException {
    message.setActionVersion(value);
  }

  /**
   * Sets the process type to be used in the header of the message.
   * 
   * @param value The process type.
   */
  public void setProcessType(String value) throws ProtocolException {
    message.setProcessType(value);
  }

  /**
   * Sets the version of the process.
   * 
   * @param value The version of the process type.
   */
  public void setProcessVersion(String value) throws ProtocolException {
    message.setProcessVersion(value);
  }

  /**
   * @param value true if encrypted
   */
  public void setEncrypted(boolean value) throws ProtocolException {
    message.setEncrypted(value);
  }

  /**
   * @param value The partner message Id
   */
  public void setPartnerMessageId(String value) throws ProtocolException {
    message.setPartnerMessageId(value);
  }

  /**
   * Sets the sender role code
   * 
   * @param value The sender role code
   */
  public void setSenderRole(String value) throws ProtocolException {
    message.setSenderRole(value);
  }

  /**
   * @param value true if signed
   */
  public void setSigned(boolean value) throws ProtocolException {
    message.setSigned(value);
  }

  /**
   * Sets the reciever role code
   * 
   * @param value The reciever role code
   */
  public void setReceiverRole(String value) throws ProtocolException {
    message.setReceiverRole(value);
  }

  /**
   * @param value the service name
   */
  public void setServiceName(String value) throws ProtocolException {
    message.setServiceName(value);
  }

  /**
   * @param value the service version
   */
  public void setServiceVersion(String value) throws ProtocolException {
    message.setServiceVersion(value);
  }

  /**
   * @param value true if notification is required
   */
  public void setNotificationRequired(boolean value) throws ProtocolException {
    message.setNotificationRequired(value);
  }

  /**
   * @param value The process code value
   */
  public void setProcessCodeValue(String value) throws ProtocolException {
    message.setProcessCodeValue(value);
  }

  /**
   * @param value The attachment name
   */
  public void setAttachmentName(String value) throws ProtocolException {
    message.setAttachmentName(value);
  }

  /**
   * @param value The document name
   */
  public void setDocumentName(String value) throws ProtocolException {
    message.setDocumentName(value);
  }

  /**
   * @param value The document ID
   */
  public void setDocumentId(String value) throws ProtocolException {
    message.setDocumentId(value);
  }

  /**
   * @param value true if an acknowledgement is required
   */
  public void setAcknowledgementRequired(boolean value) throws ProtocolException {
    message.setAcknowledgementRequired(value);
  }

  /**
   * @param value The acknowledgement value
   */
  public void setAcknowledgementValue(String value) throws ProtocolException {
    message.setAcknowledgementValue(value);
  }

  /**
   * Sets the error code
   * 
   * @param value The error code
   */
  public void setErrorCode(String value) throws ProtocolException {
    message.setErrorCode(value);
  }

  /**
   * Sets the error text
   * 
   * @param value The error text
   */
  public void setErrorText(String value) throws ProtocolException {
    message.setErrorText(value);
  }

  /**
   * Sets the error detail
   * 
   * @param value The error detail
   */
  public void setErrorDetail(String value) throws ProtocolException {
    message.setErrorDetail(value);
  }

  /**
   * Sets the timestamp
   * 
   * @param value The timestamp
   */
  public void setTimestamp(String value) throws ProtocolException {
    message.setTimestamp(value);
  }

  /**
   * Sets the request time
   * 
   * @param value The request time
   */
  public void setRequestTime(String value) throws ProtocolException {
    message.setRequestTime(value);
  }

  /**
   * Sets the retry count
   * 
   * @param value The retry count
   */
  public void setRetryCount(int value) throws ProtocolException {
    message.setRetryCount(value);
  }

  /**
   * Sets the partner name
   * 
   * @param value The partner name
   */
  public void setPartnerName(String value) throws ProtocolException {
    message.setPartnerName(value);
  }

  /**
   * Sets the partner type
   * 
   * @param value The partner type
   */
  public void setPartnerType(String value) throws ProtocolException {
    message.setPartnerType(value);
  }

  /**
   * Sets the partner role
   * 
   * @param value The partner role
   */
  public void setPartnerRole(String value) throws ProtocolException {
    message.setPartnerRole(value);
  }

  /**
   * Sets the partner ID
   * 
   * @param value The partner ID
   */
  public void setPartnerId(String value) throws ProtocolException {
    message.setPartnerId(value);
  }

  /**
   * Sets the pending flag
   * 
   * @param value true if pending
   */
  public void setPending(boolean value) throws ProtocolException {
    message.setPending(value);
  }

  /**
   * Sets the pending value
   * 
   * @param value The pending value
   */
  public void setPendingValue(String value) throws ProtocolException {
    message.setPendingValue(value);
  }

  /**
   * Sets the pending ID
   * 
   * @param value The pending ID
   */
  public void setPendingId(String value) throws ProtocolException {
    message.setPendingId(value);
  }

  /**
   * Sets the pending status
   * 
   * @param value The pending status
   */
  public void setPendingStatus(String value) throws ProtocolException {
    message.setPendingStatus(value);
  }

  /**
   * Sets the HTTP request body.
   * 
   * @param value Byte array to use as the request body.
   */
  public void setBody(byte[] value) {
    httpRequest.setBody(value);
  }

  /**
   * Gets the raw bytes from the last HTTP request to be received by this object.
   * 
   * @return A byte array containing an HTTP request.
   */
  public byte[] getRequestBytes() {
    // Throws until a request has been loaded by readHttpRequest.
    if (!httpRequest.isLoaded()) {
      throw new ProtocolException(3001, "Must read HTTP request first.");
    }

    return httpRequest.getRawBody();
  }

  /**
   * Set the HTTP request headers for this object.
   * 
   * @param value A vector of HTTP header fields.
   */
  public void setHeaders(Vector value) {
    httpRequest.setHeaders(value);
  }

  /**
   * Gets the request headers in a Vector.
   * 
   * @return A vector of HTTP header fields.
   */
  public Vector getRequestHeaders() {
    return httpRequest.getHeaderList();
  }

  /**
   * Sets the request headers for this object.
   * 
   * @param value The headers formatted as text.
   */
  public void setRequestHeaderText(String value) {
    Vector list = new Vector();
    HeaderParser.parseText(list, value);
    setHeaders(list);
  }

  /**
   * Returns the request headers as a string.
   * 
   * @return A string of parsed headers.
   */
  public String getRequestHeaderText() {
    return HeaderParser.serialize(getRequestHeaders());
  }

  @Override
  protected String processConfig(PropertyReader reader) throws ProtocolException {
    if (reader.matches("AttachmentOutputPath")) {
      if (reader.isRead()) {
        return message.getAttachmentOutputPath();
      }
      message.setAttachmentOutputPath(reader.getValue());
    } else if (reader.matches("MessageDigest") && reader.isRead()) {
      return ByteUtil.bytesToString(digestBytes);
    } else if (reader.matches("SignatureAlgorithm")) {
      if (reader.isRead()) {
        return getSignatureAlgorithm();
      }
      message.setSignatureAlgorithm(reader.getValue());
    } else if (reader.matches("NormalizeCRLF")) {
      if (reader.isRead()) {
        return "" + normalizeCrlf;
      }
      normalizeCrlf = reader.getBooleanValue();
    } else if (reader.matches("ContentIdWithBrackets")) {
      if (reader.isRead()) {
        return "" + message.isContentIdWithBrackets();
      }
      message.setContentIdWithBrackets(reader.getBooleanValue());
    } else if (reader.matches("IncludePrologueAndDTD")) {
      if (reader.isRead()) {
        return "" + message.isIncludePrologueAndDTD();
      }
      message.setIncludePrologueAndDTD(reader.getBooleanValue());
    } else if (reader.matches("TransferredHeaders")) {
      // TransferredHeaders and TransferredData are read-only; writes are ignored.
      if (reader.isRead()) {
        return httpRequest.getHeaders().toString();
      }
    } else if (reader.matches("TransferredData")) {
      if (reader.isRead()) {
        return ByteUtil.bytesToString(httpRequest.getBody());
      }
    } else if (reader.matches("HTTPStatusCode")) {
      if (reader.isRead()) {
        return "" + statusCode;
      }
      statusCode = reader.getIntValue();
    } else if (reader.matches("GlobalProcessCode")) {
      if (reader.isRead()) {
        return message.getGlobalProcessCode();
      }
      message.setGlobalProcessCode(reader.getValue());
    } else if (reader.matches("FromPartnerClassificationCode")) {
      if (reader.isRead()) {
        return message.getFromPartnerClassificationCode();
      }
      message.setFromPartnerClassificationCode(reader.getValue());
    } else if (reader.matches("ToPartnerClassificationCode")) {
      if (reader.isRead()) {
        return message.getToPartnerClassificationCode();
      }
      message.setToPartnerClassificationCode(reader.getValue());
    } else if (reader.matches("TransactionCode")) {
      if (reader.isRead()) {
        return message.getTransactionCode();
      }
      message.setTransactionCode(reader.getValue());
    } else if (reader.matches("TransactionId")) {
      if (reader.isRead()) {
        return message.getTransactionId();
      }
      message.setTransactionId(reader.getValue());
    } else if (reader.matches("ExpectedVersion")) {
      if (reader.isRead()) {
        return "" + expectedVersion;
      }
      expectedVersion = reader.getIntValue();
    } else if (reader.matches("AllowDifferentContentType")) {
      if (reader.isRead()) {
        return "" + message.isAllowDifferentContentType();
      }
      message.setAllowDifferentContentType(reader.getBooleanValue());
    } else if (reader.matches("RequireEncryption")) {
      if (reader.isRead()) {
        return "" + message.isRequireEncryption();
      }
      message.setRequireEncryption(reader.getBooleanValue());
    } else if (reader.matches("RequireSignature")) {
      if (reader.isRead()) {
        return "" + message.isRequireSignature();
      }
      message.setRequireSignature(reader.getBooleanValue());
    } else if (reader.matches("responseToFile")) {
      if (reader.isRead()) {
        return "" + responseFilePath;
      }
      // The raw value is stored without the processing done by getValue; a non-empty path sends
      // writeHttpResponse output to the file.
      responseFilePath = reader.getRawValue();
    } else if (reader.matches("ParsedServiceHeader")) {
      if (reader.isRead()) {
        return "" + message.getParsedServiceHeader();
      }
      // Writes to ParsedServiceHeader are ignored.
      return "";
    } else if (reader.matches("AttachmentFilename") && reader.isRead()) {
      // Vector.get throws for an index out of range, so the null check only covers null entries
      // stored in the list.
      MimePartData part = (MimePartData) message.getAttachments().get(reader.getIndex());

      return (part == null) ? "" : part.getFileName();
    } else {
      return super.processConfig(reader);
    }

    return "";
  }

  /**
   * Sets the stream to write the specified attachment data to.
   * 
   * @param index Index of attachment in attachment list to apply stream to.
   * @param target The stream to set.
   */
  public void writeAttachment(int index, OutputStream target) {
    ((MimePartData) (getAttachments().get(index))).setOutputStream(target);
  }

  /**
   * Reads the request body from a stream.
   * 
   * @param value Stream to be read.
   */
  public void readStream(InputStream value) throws ProtocolException {
    try {
      ByteQueue bq = new ByteQueue();
      int count = 0;
      byte[] buf = new byte[4096];
      // Reads until end of stream; a read that returns 0 also stops the loop, and the request is
      // loaded through setBody.
      while ((count = value.read(buf, 0, buf.length)) > 0) {
        bq.append(buf, 0, count);
      }
      setBody(bq.toByteArray());
    } catch (IOException ex) {
      throw new ProtocolException(751, ProtocolException.formatMessage(ex));
    }
  }

  /**
   * Processes the received HTTP request headers and body. To avoid processing errors, set all
   * configurable properties before invocation.
   */
  public void processRequest() throws ProtocolException {
    String token = null;

    if (!httpRequest.isLoaded()) {
      throw new ProtocolException(3001, "Must read HTTP request first.");
    }

    // Message state is cleared before the headers are read, so a failure part way leaves it in a
    // reset, unloaded state.
    message.reset();
    message.setPathInfo(httpRequest.getPathInfo());

    MultiMap headers = httpRequest.getHeaders();
    boolean foundHeader;

    if (expectedVersion == 0) {
      token = headers.getFirst("x-RN-Version");
      // When the version header is missing, only a Content-type containing
      // "application/x-rosettanet-agent" (any case) is accepted, and it means version 1.1;
      // anything else throws 3003.
      if ((token == null) || token.equals("")) {
        foundHeader = true;

        // look for valid content type as clue as to which version to pick.
        token = headers.getFirst("Content-type");
        if ((token != null) && (token.length() > 0)) {
          if (token.toLowerCase().indexOf("application/x-rosettanet-agent") >= 0) {
            foundHeader = false;
            rnVersion = 0;
          }
        }

        if (foundHeader) {
          throw new ProtocolException(3003, "Missing x-RN-Version header in HTTP request.");
        }
      } else {
        // Header values are compared exactly and with case sensitivity.
        if (token.equals("RosettaNet/V01.01")) {
          rnVersion = 0;
        } else if (token.equals("RosettaNet/V02.00")) {
          rnVersion = 1;
        } else {
          throw new ProtocolException(3004, "Unknown x-RN-Version header value.");
        }
      }
    } else if (expectedVersion == 1) {
      rnVersion = 0;
    } else if (expectedVersion == 2) {
      rnVersion = 1;
    } else {
      throw new ProtocolException(3004, "Unknown ExpectedVersion config value.");
    }

    message.setRnVersion(rnVersion);

    // Version 2.0 requires x-RN-Response-Type to be exactly "sync" or "async".
    if (rnVersion == 1) {
      // the response type must be included on a version 2.0 request
      token = headers.getFirst("x-RN-Response-Type");
      if ((token == null) || token.equals("")) {
        throw new ProtocolException(3003, "Missing x-RN-Response-Type header in HTTP request.");
      }
      if (token.equals("sync")) {
        responseType = 0;
      } else if (token.equals("async")) {
        responseType = 1;
      } else {
        throw new ProtocolException(3004, "Unknown x-RN-Response-Type header value.");
      }
    }

    message.setRequestHeaders(httpRequest.getHeaders().toString());
    message.setRequestBody(httpRequest.getBody());
    message.setRequestLoaded(true);
  }

  /**
   * Parses the received message and stores its digest.
   */
  public void processResponse() throws ProtocolException {
    if (!httpRequest.isLoaded()) {
      throw new ProtocolException(3001, "Must read HTTP request first.");
    }

    // The document services must be set before parse(); the digest is kept for the MessageDigest
    // config read.
    message.getOptions().setDocumentServices(DocumentServices.getDefault());
    message.parse();
    digestBytes = message.getMessageDigest();
  }

  /**
   * Extracts the request text from the supplied object. Headers are parsed.
   * 
   * @param value An HttpServletRequest object.
   */
  public void readHttpRequest(HttpServletRequest value) throws ProtocolException {
    // The request is loaded and then checked at once, so version and header errors are raised
    // here.
    httpRequest.load(value, normalizeCrlf);
    processRequest();
  }

  /**
   * Analyzes the request headers for the specified field.
   * 
   * @param headerName Field to search for in the current request.
   * @return Value of the header's field, if found.
   */
  public String getRequestHeader(String headerName) throws ProtocolException {
    return httpRequest.getHeaders().getFirst(headerName);
  }

  /**
   * Resets the message state, the response file path and the output flag.
   */
  public void resetState() throws ProtocolException {
    message.reset();
    responseFilePath = "";
    outputReady = false;
  }

  /**
   * Writes the current response to the response file, if one is set, or else to the given HTTP response.
   * 
   * @param response An HTTP response object.
   */
  public void writeHttpResponse(HttpServletResponse response) throws ProtocolException {
    // Only version 2.0 can send a response; the version comes from the last processRequest.
    if (rnVersion == 0) {
      throw new ProtocolException(702, "This method is unavailable for version 1.1.");
    }

    message.prepareResponse();
    // A response file takes priority; then no HTTP response is needed, and the status code and
    // headers are not applied.
    if (!ByteUtil.isNullOrEmpty(responseFilePath)) {
      EdiUtils.writeToFile(message.getResponseHeaders(), message.getResponseBody(), responseFilePath);
    } else {
      if (response == null){
        throw new ProtocolException(4002, "There is no HTTP environment in which to send a response.");
      }
   
      try {
        // Status and headers must be set before the body is written, because writing the body can
        // commit the response.
        response.setStatus(statusCode);
  
        HeaderParser headers = new HeaderParser();
        headers.setRawText(message.getResponseHeaders());
        headers.parse();
        for (int i = 0; i < headers.size(); i++) {
          response.addHeader(headers.getHeaderName(i), headers.getHeaderValue(i));
        }
  
        byte[] outputBytes = message.getResponseBody();
  
        // The body is sent whole with an exact Content-Length; the stream is flushed but not
        // closed.
        response.setContentLength(outputBytes.length);
  
        OutputStream output = response.getOutputStream();
        output.write(outputBytes);
        output.flush();
      } catch (IOException ex) {
        throw new ProtocolException(304, ProtocolException.formatMessage(ex));
      }
    }
  }

  /**
   * Forwards a notification to the listener, if one is set.
   */
  @Override
  public void onError(int originator, String message) {
    if (listener != null) {
      listener.handleMessage(originator, message);
    }
  }
}
