/*
 * Holds the fields of a Delivery header document in TextBuffers, builds its XML text and reads it
 * back. buildText writes an optional XML declaration and DOCTYPE, then the DeliveryHeader element
 * with the secure-transport flag, the date-time, the receiver and sender partner blocks through
 * writePartner, and the tracking ID. parse hands each buffer and its path to writeField and
 * checkField, with readPartner handling both partner blocks, and it rejects partner ids that do
 * not match DUNS. The constructor seeds defaults through validateVersion, and the domain buffer
 * set by setDomain is shared by both partner blocks.
 */
package JalraTor;

public class DeliveryHeaderMessage extends RnifDocument
{
    // <root>
    private TextBuffer domain = new TextBuffer();
// <isSecureTransportRequired>
    private TextBuffer secureTransport = new TextBuffer();
// <messageDateTime>
    private TextBuffer messageDateTime = new TextBuffer();
// <messageReceiverIdentification>
    private TextBuffer receiverId = new TextBuffer();
    /**
     * Written as the receiver's GlobalBusinessIdentifier element even when empty.
     */
    private TextBuffer receiverDomain = new TextBuffer();
    /**
     * Written as locationID/Value only when non-empty; parse fills it only when a locationID
     * element is present.
     */
    private TextBuffer receiverLocation = new TextBuffer();
// </messageReceiverIdentification>
// <messageSenderIdentification>
    private TextBuffer senderId = new TextBuffer();
    /**
     * The sender's counterpart of receiverDomain, written under messageSenderIdentification.
     */
    private TextBuffer senderDomain = new TextBuffer();
    /**
     * The sender's counterpart of receiverLocation, with the same optional locationID handling.
     */
    private TextBuffer senderLocation = new TextBuffer();
// </messageSenderIdentification>
// <messageTrackingID>
    private TextBuffer trackingId = new TextBuffer();
// </messageTrackingID>
// </root>
  private boolean includeXmlHeader = true;

    /**
     * Delivery is the document name passed to RnifDocument; defaults are applied here so a new
     * object starts from them.
     */
    public DeliveryHeaderMessage(Object marker) {
        super(marker, "Delivery");
        this.validateVersion();
    }

    /**
     * Seeds every field with its default and always calls clearDirty, even if a setter throws, so
     * the object is never left half-initialised.
     */
    protected void validateVersion() {
        // The setters run in order; a ProtocolException from one skips those after it, and the
        // catch discards it.
        try {
            // Defaults are a true secure-transport flag, DUNS for both partner ids, and empty
            // strings for everything else.
            setSecureTransport(true);
            setMessageDateTime("");
// <messageReceiverIdentification>
            setReceiverId("DUNS");
            setReceiverDomain("");
            setReceiverLocation("");
// </messageReceiverIdentification>
// <messageSenderIdentification>
            setSenderId("DUNS");
            setSenderDomain("");
            setSenderLocation("");
// </messageSenderIdentification>
// <messageTrackingID>
            setTrackingId("");
// </messageTrackingID>
// </root>
      }
      catch (ProtocolException pe) {
      }
      finally {
            // Runs last so that writing the defaults does not leave the object marked as changed.
            super.clearDirty();
      }
    }

    @Override
    protected String buildText() {
        TextBuffer w = new TextBuffer();
      // The same call the id setters use, so any receiver or sender id set earlier is replaced by
      // DUNS on every build.
      writeText(receiverId, "DUNS");
      writeText(senderId, "DUNS");
      // True unless setIncludeXmlHeader(false) was called; when false, the text starts directly at
      // DeliveryHeader.
      if (includeXmlHeader) {
          w.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
          w.append("<!DOCTYPE DeliveryHeader SYSTEM \"DeliveryHeader_MS_V02_00.dtd\">\r\n");
      }
      openTag(w, "DeliveryHeader", 0, true);
      writeNested(w, "isSecureTransportRequired", "AffirmationIndicator", this.secureTransport, 2);
      writeNested(w, "messageDateTime", "DateTimeStamp", this.messageDateTime, 1);
      writePartner("messageReceiverIdentification", w, this.receiverId, this.receiverDomain, this.receiverLocation);
      writePartner("messageSenderIdentification", w, this.senderId, this.senderDomain, this.senderLocation);
      writeNested(w, "messageTrackingID", "InstanceIdentifier", this.trackingId, 1);
      closeTag(w, "DeliveryHeader", 0);

        return w.toText();
    }

    private void writePartner(String tagName, TextBuffer w, TextBuffer id, TextBuffer domain, TextBuffer location) {
      openTag(w, tagName, 1, true);
      openTag(w, "PartnerIdentification", 2, true);
      // Because buildText has just set both ids to DUNS, the domain element is written for both
      // partners whenever the header is built.
      if (id.length() > 0) {
          // Passes the shared this.domain buffer, set by setDomain, together with id; the domain
          // parameter of this method is used only for GlobalBusinessIdentifier on the next line.
          writeNested(w, "domain", "FreeFormText", this.domain.toText(), id, 3);
      }
      writeElement(w, "GlobalBusinessIdentifier", domain, 3);
      if (location.length() > 0) {
          writeNested(w, "locationID", "Value", location, 3);
      }
      closeTag(w, "PartnerIdentification", 2);
      closeTag(w, tagName, 1);
    }

    @Override
    protected void parse() throws ProtocolException {
        // Paths here are absolute, while readPartner uses paths relative to each partner block.
        writeField(this.secureTransport, "/DeliveryHeader/isSecureTransportRequired/AffirmationIndicator", true);
        writeField(this.messageDateTime, "/DeliveryHeader/messageDateTime/DateTimeStamp", "../..", true);
      readPartner("messageReceiverIdentification", this.receiverId, this.receiverDomain, this.receiverLocation);
        // readPartner stores DUNS when the block has no domain element, so a missing element
        // passes this check.
        if (!this.receiverId.matches("DUNS"))
            throw new ProtocolException(3008, "Unknown value for message receiver domain.");
      readPartner("messageSenderIdentification", this.senderId, this.senderDomain, this.senderLocation);
        if (!this.senderId.matches("DUNS"))
            throw new ProtocolException(3008, "Unknown value for message sender domain.");
      writeField(this.trackingId, "/DeliveryHeader/messageTrackingID/InstanceIdentifier", true);
    }

    private void readPartner(String tagName, TextBuffer id, TextBuffer domain, TextBuffer location)
      throws ProtocolException
    {
      // Positions at tagName/PartnerIdentification; the relative paths that follow, ending with
      // ../.., take their meaning from this position.
      checkField(tagName + "/PartnerIdentification", true);
        // When checkField reports no domain element, the id falls back to DUNS so the caller's
        // check succeeds.
        if (checkField("domain", false)) {
          writeField(id, "FreeFormText/", "../..", true);
        }
        else {
          id.write("DUNS");
        }
      writeField(domain, "GlobalBusinessIdentifier", "..", true);
        if (checkField("locationID", false)) {
          writeField(location, "Value/", "../..", true);
        }
      checkField("../..", true);
    }

    public String getMessageDateTime() {
        return this.messageDateTime.toText();
    }

    public String getReceiverDomain() {
        return this.receiverDomain.toText();
    }

    public String getReceiverLocation() {
        return this.receiverLocation.toText();
    }

    public String getSenderDomain() {
        return this.senderDomain.toText();
    }

    public String getSenderLocation() {
        return this.senderLocation.toText();
    }

    public String getTrackingId() {
        return this.trackingId.toText();
    }

    /**
     * The flag is kept as text and converted to a boolean by isYes.
     */
    public boolean isSecureTransport() {
        return isYes(this.secureTransport);
    }

    /**
     * Unlike the other setters, it declares no ProtocolException; the value feeds the domain
     * element of both partner blocks.
     */
    public void setDomain(String newDomain) {
        writeText(this.domain, newDomain);
    }

  /**
   * Neither validateVersion nor parse touches this flag, so it keeps its setting across both.
   */
  public void setIncludeXmlHeader(boolean newIncludeXmlHeader) {
      this.includeXmlHeader = newIncludeXmlHeader;
  }

    public void setMessageDateTime(String newMessageDateTime) throws ProtocolException {
        writeText(this.messageDateTime, newMessageDateTime);
    }

    public void setReceiverDomain(String newReceiverDomain) throws ProtocolException {
        writeText(this.receiverDomain, newReceiverDomain);
    }

    public void setReceiverId(String newReceiverId) throws ProtocolException {
        writeText(this.receiverId, newReceiverId);
    }

    public void setReceiverLocation(String newReceiverLocation) throws ProtocolException {
        writeText(this.receiverLocation, newReceiverLocation);
    }

    public void setSenderDomain(String newSenderDomain) throws ProtocolException {
        writeText(this.senderDomain, newSenderDomain);
    }

    public void setSenderId(String newSenderId) throws ProtocolException {
        writeText(this.senderId, newSenderId);
    }

    public void setSenderLocation(String newSenderLocation) throws ProtocolException {
        writeText(this.senderLocation, newSenderLocation);
    }

    public void setTrackingId(String newTrackingId) throws ProtocolException {
        writeText(this.trackingId, newTrackingId);
    }

    public void setSecureTransport(boolean newSecureTransport) throws ProtocolException {
        writeBoolean(this.secureTransport, newSecureTransport);
    }
}
