/*
 * Builds and posts RosettaNet messages over HTTP. Request-side settings live in requestSettings,
 * which composes the headers and body; reply-parsing options live in responseSettings. sendRequest
 * chooses the signing certificate and adds version-specific headers or a content type. It composes
 * the request and merges custom headers ahead of the composed ones. It then either writes the
 * request to a file or posts it, and for version 1 hands the reply to responseSettings, parsing it
 * at once when synchronous. evaluateProperty exposes further named settings as text, and events
 * from the base client are forwarded to the event sink when it implements ResponseListener.
 */
package JalraTor;

import java.util.Vector;

public class RnifMessage extends RestClient {

    /**
     * 0 sends x-RN-Response-Type sync and parses the reply at once; 1 sends async and leaves the
     * reply unparsed. setResponseType admits only these two values.
     */
    private int responseType = 0;
    /**
     * Starts at 1. Version 0 sends the agent content type instead of the RosettaNet headers, and
     * only version 1 feeds the reply into responseSettings.
     */
    private int rnifVersion = 1;

    /**
     * Stays null unless the event sink implements ResponseListener; in that case every event
     * handler below does nothing.
     */
    private ResponseListener listener = null;

    /**
     * Parallel to headerValues: index i of both holds one custom header name and its value, kept
     * in insertion order.
     */
    private Vector headerKeys = new Vector();
    private Vector headerValues = new Vector();

    /**
     * Holds the request-side settings that most getters and setters here delegate to, and composes
     * the headers and body that sendRequest posts.
     */
    private MessageSettings requestSettings = null;
    /**
     * Receives the reply for parsing and holds the options that govern it, such as required
     * signature and required encryption.
     */
    private MessageSettings responseSettings = null;

    /**
     * Signs the request when useSignerCert is false, and is handed to response parsing as the
     * signing certificate.
     */
    private Certificate2 certificate = null;
    /**
     * Signs the request while useSignerCert is true; it may be null.
     */
    private Certificate2 signerCertificate = null;
    /**
     * When set, becomes the partner certificate for response parsing in place of the recipient
     * certificate.
     */
    private Certificate2 encryptionCertificate = null;

    private boolean useSignerCert = true;

    /**
     * A non-empty path makes sendRequest write the request to this file instead of posting it.
     */
    private String postFilePath = null;

    /**
     * Passed to the file writer along with the request; reset restores true.
     */
    private boolean includeHeaders = true;

    public RnifMessage(Object eventSink, Object configSettings) {
        super(eventSink, configSettings);
        // Both settings objects are built before reset runs, because reset calls
        // requestSettings.reset.
        requestSettings = new MessageSettings(configSettings);
        responseSettings = new MessageSettings(configSettings);
        try {
            // A ProtocolException from reset is discarded so that construction completes.
            reset();
        } catch (ProtocolException ex) {
        }

        if (eventSink instanceof ResponseListener) {
            this.listener = (ResponseListener) eventSink;
        }
    }

    /**
     * Names come from requestSettings, not from the custom headers added with addHeader.
     */
    public Vector getHeaderNames() {
        return requestSettings.getHeaderNames();
    }

    public String getSenderId() {
        return requestSettings.getSenderId();
    }

    public int getPartnerVersion() {
        return requestSettings.getPartnerVersion();
    }

    public int getResponseType() {
        return responseType;
    }

    public int getRnifVersion() {
        return rnifVersion;
    }

    public String getInstanceId() {
        return requestSettings.getInstanceId();
    }

    public Certificate2 getCertificate() {

        return certificate;
    }

    public Certificate2 getRecipientCertificate() {
        return requestSettings.getRecipientCertificate();
    }

    public Certificate2 getEncryptionCertificate() {
        return encryptionCertificate;
    }

    public Certificate2 getSignerCertificate() {
        return signerCertificate;
    }

    /**
     * The stored purpose is an OID, and it is returned as an algorithm name through OidMapper.
     */
    public String getPurpose() {
        return OidMapper.safeHashNameFromOid(requestSettings.getPurposeOid());
    }

    public String getPartnerRole() {
        return requestSettings.getPartnerRole();
    }

    public String getPartnerLocation() {
        return requestSettings.getPartnerLocation();
    }

    public String getPartnerAddress() {
        return requestSettings.getPartnerAddress();
    }

    public String getPartnerAgent() {
        return requestSettings.getPartnerAgent();
    }

    public String getPartnerPort() {
        return requestSettings.getPartnerPort();
    }

    public String getPartnerProtocol() {
        return requestSettings.getPartnerProtocol();
    }

    public String getUserName() {
        return requestSettings.getUserName();
    }

    public String getPassword() {
        return requestSettings.getPassword();
    }

    public String getFromPartnerId() {
        return requestSettings.getFromPartnerId();
    }

    public String getToPartnerId() {
        return requestSettings.getToPartnerId();
    }


    public boolean isAcknowledgeRequired() {
        return requestSettings.isAcknowledgeRequired();
    }

    public String getDocumentType() {
        return requestSettings.getDocumentType();
    }

    public String getDocumentVersion() {
        return requestSettings.getDocumentVersion();
    }

    public boolean isDocumentEncrypted() {
        return requestSettings.isDocumentEncrypted();
    }

    public String getDocumentName() {
        return requestSettings.getDocumentName();
    }

    public String getDocumentTimestamp() {
        return requestSettings.getDocumentTimestamp();
    }

    public String getDocumentSchema() {
        return requestSettings.getDocumentSchema();
    }

    public boolean isSignatureRequired() {
        return requestSettings.isSignatureRequired();
    }

    public String getProcessInstance() {
        return requestSettings.getProcessInstance();
    }

    public String getPrologueText() {
        return requestSettings.getPrologueText();
    }

    public String getDocumentFormat() {
        return requestSettings.getDocumentFormat();
    }

    public String getDocumentNamespace() {
        return requestSettings.getDocumentNamespace();
    }

    public boolean isEncodingEnabled() {
        return requestSettings.isEncodingEnabled();
    }

    /**
     * Returns the stored body setting; the RequestBody property instead returns the body that
     * requestSettings composed.
     */
    public String getRequestBody() {
        return requestSettings.getRequestBody();
    }

    /**
     * Returns the stored setting; the RequestHeaders property returns the composed headers.
     */
    public String getRequestHeaders() {
        return requestSettings.getRequestHeaders();
    }

    public String getFreeFormText() {
        return requestSettings.getFreeFormText();
    }

    public String getAttachmentRoot() {
        return requestSettings.getAttachmentRoot();
    }

    public String getRequestTimeout() {
        return requestSettings.getRequestTimeout();
    }

    public String getCorrelation() {
        return requestSettings.getCorrelation();
    }

    public int getMaxAttempts() {
        return requestSettings.getMaxAttempts();
    }

    public String getAgentName() {
        return requestSettings.getAgentName();
    }


    public String getAgentVersion() {
        return requestSettings.getAgentVersion();
    }

    public String getFormName() {
        return requestSettings.getFormName();
    }

    public String getLocale() {
        return requestSettings.getLocale();
    }


    public Vector getAttachments() {
        return requestSettings.getAttachments();
    }

    public boolean isAttachmentEnabled() {
        return requestSettings.isAttachmentEnabled();
    }
    
    public String getCharset() {
        return requestSettings.getCharset();
    }

    public String getContentEncoding() {
        return requestSettings.getContentEncoding();
    }

    public String getMimeType() {
        return requestSettings.getMimeType();
    }


    public void setUrl(String value) throws ProtocolException {
        requestSettings.setUrl(value);
    }

    public void setRetryCount(int value) throws ProtocolException {
        requestSettings.setRetryCount(value);
	}

    /**
     * Only 0 and 1 pass; for example 2 or -1 throws error 3004 and keeps the old value.
     */
    public void setResponseType(int value) throws ProtocolException {
        if (value < 0 || value >= 2) {
            throw new ProtocolException(3004, "Invalid response type value.");
        }
        this.responseType = value;
    }

    /**
     * Same 0..1 range. The value is kept here for sendRequest and also handed to requestSettings.
     */
    public void setRnifVersion(int value) throws ProtocolException {
        if (value < 0 || value >= 2) {
            throw new ProtocolException(3004, "Invalid RNIF version value.");
        }
        this.rnifVersion = value;
        requestSettings.setRnifVersion(value);
    }

    public void setSenderId(String value) throws ProtocolException {
        requestSettings.setSenderId(value);
    }

    /**
     * Sets the certificate for the message.
     *
     * @param cert The certificate for the message.
     */
    public void setCertificate(Certificate2 cert) throws ProtocolException {
        // null is accepted and clears the certificate; a non-null one without a private key fails
        // with 10223 before anything is stored.
        if ((cert != null) && !cert.hasPrivateKey()) {
            throw new ProtocolException(10223,
                    "Certificate must have a private key.");
        }
        this.certificate = cert;
    }

    public void setRecipientCertificate(Certificate2 recipientCertificate) throws ProtocolException {
        requestSettings.setRecipientCertificate(recipientCertificate);
    }

    /**
     * Stored without a private-key check, unlike the two signing certificates.
     */
    public void setEncryptionCertificate(Certificate2 encryptionCert) throws ProtocolException {
        this.encryptionCertificate = encryptionCert;
    }

    public void setSignerCertificate(Certificate2 signer) throws ProtocolException {
        // Same rule as setCertificate: null clears, and a certificate without a private key fails
        // with 10223.
        if (signer != null && !signer.hasPrivateKey()) {
            throw new ProtocolException(10223,
                    "SignerCert must have a private key.");
        }
        this.signerCertificate = signer;
    }

    /**
     * The value arrives base64-encoded and is decoded before it is stored as the
     * payload.
     */
    public void setPayloadEncoded(String value) {
        requestSettings.setPayload(StringUtils3.decodeBase64(value));
    }

    public void setDocumentType(String value) throws ProtocolException {
        requestSettings.setDocumentType(value);
    }

    public void setDocumentVersion(String value) throws ProtocolException {
        requestSettings.setDocumentVersion(value);
    }

    public void setDocumentName(String value) throws ProtocolException {
        requestSettings.setDocumentName(value);
    }

    public void setDocumentSchema(String value) throws ProtocolException {
        requestSettings.setDocumentSchema(value);
    }

    public void setInstanceId(String value) throws ProtocolException {
        requestSettings.setInstanceId(value);
    }

    public void setProcessInstance(String value) throws ProtocolException {
        requestSettings.setProcessInstance(value);
    }

    public void setPrologueText(String value) throws ProtocolException {
        requestSettings.setPrologueText(value);
    }

    public void setDocumentFormat(String value) throws ProtocolException {
        requestSettings.setDocumentFormat(value);
    }

    public void setDocumentNamespace(String value) throws ProtocolException {
        requestSettings.setDocumentNamespace(value);
    }

    public void setFormName(String value) throws ProtocolException {
        requestSettings.setFormName(value);
    }

    public void setAcknowledgeRequired(boolean value) throws ProtocolException {
        requestSettings.setAcknowledgeRequired(value);
    }

    public void setRequestBody(String value) throws ProtocolException {
        requestSettings.setRequestBody(value);
    }

    public void setFreeFormText(String value) throws ProtocolException {
        requestSettings.setFreeFormText(value);
    }

    public void setSignatureRequired(boolean value) throws ProtocolException {
        requestSettings.setSignatureRequired(value);
    }

    public void setPartnerAddress(String value) throws ProtocolException {
        requestSettings.setPartnerAddress(value);
    }

    public void setPartnerPort(String value) throws ProtocolException {
        requestSettings.setPartnerPort(value);
    }

    public void setPartnerProtocol(String value) throws ProtocolException {
        requestSettings.setPartnerProtocol(value);
    }

    public void setAttachmentEnabled(boolean value) throws ProtocolException {
        requestSettings.setAttachmentEnabled(value);
    }

    public void setUserName(String value) throws ProtocolException {
        requestSettings.setUserName(value);
    }

    public void setPassword(String value) throws ProtocolException {
        requestSettings.setPassword(value);
    }

    public void setFromPartnerId(String value) throws ProtocolException {
        requestSettings.setFromPartnerId(value);
    }

    public void setToPartnerId(String value) throws ProtocolException {
        requestSettings.setToPartnerId(value);
    }

    public void setDocumentEncrypted(boolean value) throws ProtocolException {
        requestSettings.setDocumentEncrypted(value);
    }

    public void setAgentName(String value) throws ProtocolException {
        requestSettings.setAgentName(value);
    }

    public void setAgentVersion(String value) throws ProtocolException {
        requestSettings.setAgentVersion(value);
    }

    public void setFormNameValue(String value) throws ProtocolException {
        requestSettings.setFormNameValue(value);
    }

    public void setLocale(String value) throws ProtocolException {
        requestSettings.setLocale(value);
    }

    public void setCharset(String value) throws ProtocolException {
    	requestSettings.setCharset(value);
    }
    		
    public void setContentEncoding(String value) throws ProtocolException {
        requestSettings.setContentEncoding(value);
    }

    public void setRequestTimeout(int value) throws ProtocolException {

        requestSettings.setRequestTimeout(value);
    }

    public void setMimeType(String value) throws ProtocolException {
        requestSettings.setMimeType(value);
    }
    
    public void setAttachmentRoot(String value) throws ProtocolException {
        requestSettings.setAttachmentRoot(value);
    }

    /**
     * Calls setGlobalProcessCodeValue, while the GlobalProcessCode property setter calls
     * setGlobalProcessCode.
     */
    public void setGlobalProcessCode(String value) throws ProtocolException {
        requestSettings.setGlobalProcessCodeValue(value);
    }

    public void setTransactionId(String value) throws ProtocolException {
        requestSettings.setTransactionIdValue(value);
    }

    public void setAllowDifferentContentType(boolean value) throws ProtocolException {

       // Unlike the other setters here, this writes to responseSettings.
       responseSettings.setAllowDifferentContentTypeValue(value);
    }

    public void setTimeToPerform(String value) throws ProtocolException {
        requestSettings.setTimeToPerformValue(value);
    }

    public void setTimeToAcknowledgeReceipt(String value) throws ProtocolException {
        requestSettings.setTimeToAcknowledgeReceiptValue(value);
    }

    public void setTimeToAcknowledgeAcceptance(String value) throws ProtocolException {
        requestSettings.setTimeToAcknowledgeAcceptanceValue(value);
    }

    /**
     * Dispatches on the property name. A getter returns the value as text; a setter stores it and
     * falls through to the final empty string. A name that no branch matches goes to the base
     * class.
     */
    @Override
    protected String evaluateProperty(PropertyReader params) throws ProtocolException {
        // MessageDigest is get-only: a set request fails this test and, since no later branch
        // matches it, reaches the base class.
        if (params.isProperty("MessageDigest") && params.isGetter()) {
            return StringUtils3.toText(requestSettings.getMessageDigest());
        } else if (params.isProperty("PrependMessageWithCRLF")) {
            // requestSettings handles both directions and receives the whole params.
            return requestSettings.prependMessageWithCrlf(params);
        } else if (params.isProperty("HTTPStatusLine") && params.isGetter()) {
            // HTTPStatusLine is also get-only; setting it reaches the base class.
            return getStatusLine();
        } else if (params.isProperty("ContentIdWithBrackets")) {
            if ( params.isGetter() )
                return requestSettings.isContentIdWithBrackets()+ "";
            // Set on both settings objects, while the getter reads only the request side.
            requestSettings.setContentIdWithBrackets( params.getBoolValue() );
            responseSettings.setContentIdWithBrackets( params.getBoolValue() );
        } else if (params.isProperty("IncludePrologueAndDTD")) {
            if ( params.isGetter() )
                return requestSettings.isIncludePrologueAndDtd() + "";
            requestSettings.setIncludePrologueAndDtd( params.getBoolValue() );
         }

        else if (params.isProperty("FreeFormTextAttribute")) {
            if ( params.isGetter() )
                return requestSettings.getFreeFormTextAttribute() + "";
            requestSettings.setFreeFormTextAttribute( params.getValue() );
        } else if (params.isProperty("RequestHeaders")) {
            // RequestHeaders and RequestBody are get-only in effect: a set request matches the
            // branch, changes nothing and returns the empty string.
            if ( params.isGetter() )
                return requestSettings.getComposedHeaders();
        } else if (params.isProperty("RequestBody")) {
            // Returns the composed body bytes as text, not the stored RequestBody setting.
            if ( params.isGetter() )
                return StringUtils3.toText(requestSettings.getComposedBody());
        } else if (params.isProperty("AuthScheme")) {
            // Read and written as an int on the base client.
            if ( params.isGetter() )
                return getAuthScheme() + "";
            setAuthScheme( params.getIntValue() );
        } else if (params.isProperty("Password")) {
            // Password and User act on the base client's HTTP credentials, separate from
            // getPassword and getUserName, which read requestSettings.
            if(params.isGetter())
                return getHttpPassword();
            setHttpPassword(params.getValue());
        } else if (params.isProperty("User")) {
            if(params.isGetter())
                return getHttpUser();
            setHttpUser( params.getValue() );
        } else if (params.isProperty("ApplyBase64Encoding")) {
            if ( params.isGetter() )
                return requestSettings.isApplyBase64Encoding() + "";
            requestSettings.setApplyBase64Encoding( params.getBoolValue() );
        }

         else if (params.isProperty("GlobalProcessCode")) {
            if ( params.isGetter() )
                return requestSettings.getGlobalProcessCode() ;
            requestSettings.setGlobalProcessCode( params.getValue() );
        } else if (params.isProperty("FromPartnerClassificationCode")) {
            if ( params.isGetter() )
                return requestSettings.getFromPartnerClassificationCode();
            requestSettings.setFromPartnerClassificationCode( params.getValue() );
        }

        else if (params.isProperty("ToPartnerClassificationCode")) {
            if ( params.isGetter() )
                return requestSettings.getToPartnerClassificationCode();
            requestSettings.setToPartnerClassificationCode( params.getValue() );
        }
        else if (params.isProperty("TimeToAcknowledgeAcceptance")) {
            if ( params.isGetter() )
                return requestSettings.getTimeToAcknowledgeAcceptance();
            requestSettings.setTimeToAcknowledgeAcceptance( params.getValue() );
        }
         else if (params.isProperty("TimeToAcknowledgeReceipt")) {
            if ( params.isGetter() )
                return requestSettings.getTimeToAcknowledgeReceipt();
            requestSettings.setTimeToAcknowledgeReceipt( params.getValue() );
        }
         else if (params.isProperty("TimeToPerform")) {
            if ( params.isGetter() )
                return requestSettings.getTimeToPerform();
            requestSettings.setTimeToPerform( params.getValue() );
        }

        else if (params.isProperty("TransactionCode")) {
            if ( params.isGetter() )
                return requestSettings.getTransactionCode();
            requestSettings.setTransactionCode( params.getValue() );
        }
        else if (params.isProperty("TransactionId")) {
            if ( params.isGetter() )
                return requestSettings.getTransactionId();
            requestSettings.setTransactionId( params.getValue() );
        }

          // for rnif response

        else if (params.isProperty("AllowDifferentContentType")) {
            // Apart from UseSignerCert, PostToFile and IncludeHeaders, the branches from here on
            // configure responseSettings for the reply.
            if ( params.isGetter() )
                return responseSettings.isAllowDifferentContentType() + "";
            responseSettings.setAllowDifferentContentType( params.getBoolValue() );
        }

        else if (params.isProperty("UseSignerCert")) {
            if ( params.isGetter() )
                return useSignerCert + "";
            // Decides whether sendRequest signs with signerCertificate or with certificate.
            useSignerCert = params.getBoolValue();
        }
        else if (params.isProperty("RequireEncryption")) {
            if ( params.isGetter() )
                return responseSettings.isRequireEncryption() + "";
            responseSettings.setRequireEncryption( params.getBoolValue() );
        }

        else if (params.isProperty("RequireSignature")) {
            if ( params.isGetter() )
                return responseSettings.isRequireSignature() + "";
            responseSettings.setRequireSignature( params.getBoolValue() );
        }

        else if (params.isProperty("PostToFile")) {
            if ( params.isGetter() )
               return postFilePath;
           // Taken raw without conversion; an empty value turns file output off, since hasPostFile
           // treats empty like null.
           postFilePath= params.getRawValue();
        }
         else if (params.isProperty("IncludeHeaders")) {
            if ( params.isGetter() )
               return includeHeaders? "True" : "False" ;
           includeHeaders = params.getBoolValue();
        }
        else {
            return super.evaluateProperty(params);
        }

        // Reached after every set handled above.
        return "";
    }

    /**
     * A name already present, compared with equals so case matters, has its value replaced in
     * place and keeps its position; a new name goes to the end.
     */
    public void addHeader(String name, String value) throws ProtocolException {
        int index = headerKeys.indexOf(name);
        if (index == -1) {
            headerKeys.add(name);
            headerValues.add(value);
        } else {
            headerValues.setElementAt(value, index);
        }
    }

    private String buildHeaderBlock() {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < headerKeys.size(); i++) {
            // Each pair becomes name, colon, space, value and CRLF; for example x-RN-Version and
            // RosettaNet/V02.00 give "x-RN-Version: RosettaNet/V02.00\r\n".
            result.append(headerKeys.elementAt(i) + ": " + headerValues.elementAt(i) + "\r\n");
        }

        return result.toString();
    }

    /**
     * Initiates sending the request.
     *
     * @throws ProtocolException
     */
    public void sendRequest() throws ProtocolException {


        // Chosen on every send, so a change to UseSignerCert or to either certificate takes effect
        // on the next call.
        requestSettings.setSigningCertificate( useSignerCert ? signerCertificate : certificate);
        // version 0 sends the agent content type, other versions send the RosettaNet headers
        switch (rnifVersion) {
            case 0:
                setContentType("application/x-rosettanet-agent; version=1.0");
                break;
            default:
                // addHeader replaces existing values, so repeated sends do not duplicate these two
                // headers.
                addHeader("x-RN-Version", "RosettaNet/V02.00");
                addHeader("x-RN-Response-Type", (responseType == 0) ? "sync" : "async");
        }

        // Must run before the composed headers and body are read below.
        requestSettings.composeRequest();



        // Custom headers come first, followed by the ones that requestSettings composed.
        setOtherHeaders(buildHeaderBlock() + requestSettings.getComposedHeaders());
        setPostData(requestSettings.getComposedBody());
        // Clears state left from a previous reply before the new one arrives.
        responseSettings.reset();

        if (hasPostFile()) {
            // Writes the POST request and the post data to the file and returns, so nothing is
            // sent and no reply is parsed.
            EdiUtils.writeToFile(buildRequest("POST"), includeHeaders, null, getPostData(), postFilePath);
            return;
        }

        super.post(getUrl());
        // Only version 1 hands the reply to responseSettings; version 0 leaves it in the
        // transferred text and data.
        if (rnifVersion == 1) {

            responseSettings.setResponseText(getTransferredText());
            responseSettings.setResponseData( getTransferredData() );
            // certificate, not the signer choice made above, goes to response parsing.
            responseSettings.setSigningCertificate(certificate);
            // The encryption certificate, if set, takes precedence over the recipient certificate
            // as the partner certificate.
            if (encryptionCertificate != null) {
                responseSettings.setPartnerCertificate(encryptionCertificate);
            } else {
                responseSettings.setPartnerCertificate(getRecipientCertificate());
            }

            try {
                // Synchronous replies are parsed now; asynchronous ones are only marked, with no
                // parsing.
                if (responseType == 0) {
                    responseSettings.setSynchronous(true) ;
                    responseSettings.parseResponse();
                } else {
                  responseSettings.setSynchronous(false) ;
                }
            } catch (ProtocolException ex ) {
                // The parse error is rethrown with a prefixed message, with the original exception
                // passed along.
                throw new ProtocolException(ex, "Unable to parse response: " + ex.getMessage());
            }

        }


    }

    /**
     * Raw transferred text, not what responseSettings parsed.
     */
    public String getResponseText() {
        return getTransferredText();
    }

    public byte[] getResponseBytes() {
        return getTransferredData();
    }

    /**
     * Leaves responseType, rnifVersion, the certificates, the custom headers and responseSettings
     * as they are.
     */
    @Override
    public void reset() throws ProtocolException {
        requestSettings.reset();
        postFilePath = null;

        includeHeaders = true;

    }

    private boolean hasPostFile() {
        return !StringUtils3.isNullOrEmpty(postFilePath);
    }

    @Override
    public void onConnected(int err, String msg) {
        // Each event handler here forwards to listener only when the constructor found one.
        if (listener != null) {
            listener.onConnected(err, msg);
        }
    }

    @Override
    public void onDisconnected(int err, String msg) {
        if (listener != null) {
            listener.onDisconnected(err, msg);
        }
    }

    @Override
    public void onContentType(String mimetype, boolean[] cancel) {
        if (listener != null) {
            // The cancel array is the same object, so a value the listener stores in it reaches
            // the caller.
            listener.onContentType(mimetype, cancel);
        }
    }

    @Override
    public void onPart(String message, String description, String contentType, String contentId, String transferEncoding, boolean endOfDoc) {

        // Parts are forwarded only while the inherited partHandler is null.
        if (listener != null && partHandler ==null) {
            listener.onPart(message, description, contentType, contentId, transferEncoding, endOfDoc);
        }
    }

    @Override
    public void onTransfer(int statusCode, long readCount, int readSoFar, byte[] buff) {
        if (listener != null) {
            listener.onTransfer(statusCode, readCount, readSoFar, buff);
        }
    }

    @Override
    public void onRedirect(String location) {
        if (listener != null) {
            listener.onRedirect(location);
        }
    }

    @Override
    public void onAuthorize(byte[] payload, String accessKeyId, String action, String resourceId, boolean[] continueEvent) {
        if (listener != null) {
            listener.onAuthorize(payload, accessKeyId, action, resourceId, continueEvent);
        }
    }

    @Override
    public void onStatus(int statusCode, String message) {
        if (listener != null) {
            listener.onStatus(statusCode, message);
        }
    }
}
