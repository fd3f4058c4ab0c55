package JalraTor;

/** UDP Connection implementation for MxLookupClient. */
public class MxLookupClient extends UdpConnection {

  // mail exchange with the lowest preference found by the last lookup
  private String mailExchange = "";

  // domain of the last lookup
  private String domain = "";

  /**
   * Stays within 1..32767 so it fits the 16-bit DNS query id; it goes up after each query sent.
   */
  protected int requestId = 1;
  private int pendingRequestId = 0;

  /** The request id to be used by the next lookup. */
  public int getRequestId() {
    synchronized (syncObject) {
      return requestId;
    }
  }

  /** Sets the request id to be used by the next lookup. */
  public void setRequestId(int requestId) throws ProtocolException {
    synchronized (syncObject) {
      // Zero is excluded because pendingRequestId 0 means no lookup is waiting.
      if (requestId < 1 || requestId > 32767) //signed short
      {
        throw new ProtocolException(202, "RequestId out of range.");
      }
      this.requestId = requestId;
    }
  }

  /** Returns a text description of the last error. */
  private String lastError = "";

  public String getLastError() {
    return lastError;
  }

  private MxLookupListener listener = null;

  public MxLookupClient(Object listener, Object eventOptions) {
    super(listener, eventOptions);
    if (listener instanceof MxLookupListener) {
      this.listener = (MxLookupListener) listener;
    }
    openSocket();
  }

  @Override
  public void initialize() {
    openSocket();
  }

  /**
   * Clears all lookup state and sets the remote port to 53, the standard DNS port; a failure to
   * set the port is ignored.
   */
  private void openSocket() {
    mailExchange = "";
    domain = "";
    requestId = 1;
    pendingRequestId = 0;
    lastError = "";

    try {
      setPort(53);
    }
    catch (ProtocolException ex) {
      // ignored
    }
  }

  /** Starts the lookup of a mail exchange for the specified domain. */
  public void lookup(String aDomain)
          throws ProtocolException

  {
    synchronized (syncObject) {
      // An empty or null domain cancels: the result state is cleared and the connection closed
      // without sending.
      if (aDomain == null || aDomain.length() == 0) {
        this.mailExchange = "";
        this.lastError = "";
        this.pendingRequestId = 0;
        try {
          setActive(false);
        }
        catch (ProtocolException ex) {
          // ignored
        }
        return;
      }

      // Only one waiting lookup at a time; a second call while one is pending throws.
      if (pendingRequestId != 0) {
        throw new ProtocolException(530, "Busy performing current action.");
      }

      // With no timeout nothing is marked pending, so the call sends the query and returns without
      // waiting for the reply.
      if (multiplier > 0) {
        pendingRequestId = requestId;
      }
    } // synchronized syncObject

    mailExchange = "";
    lastError = "";
    domain = aDomain;

    byte[] domainBytes = ByteUtil.stringToBytes(aDomain);
    int partLength;
    int dotAt;
    // for an e-mail address only the part after '@' is looked up
    int startAt = aDomain.lastIndexOf('@') + 1;

    //3.2.2. TYPE values
    //MX  15 x mail exchange
    //3.2.4. CLASS values
    //IN  1  x the Internet
    //4.1.1. Header section format
    int aPointer = 0;
    // 12 header bytes + a length byte per label + the label bytes + a zero end byte + 2 type + 2
    // class bytes; for "mail.example.com" that is 12 + 18 + 4 = 34.
    int payloadSize = 13 + aDomain.length() - (aDomain.lastIndexOf('@') + 1) + 1 + 2 + 2;
    byte[] sendBytes = new byte[payloadSize];

    // The request id goes in the first two bytes, high byte first.
    sendBytes[aPointer++] = (byte) (requestId >> 8);
    sendBytes[aPointer++] = (byte) (requestId & 255);
    // Flag byte 1 sets recursion desired; byte 5 sets the question count to 1 and all other counts
    // stay 0.
    sendBytes[aPointer++] = (byte) 1;
    sendBytes[aPointer++] = (byte) 0;
    sendBytes[aPointer++] = (byte) 0;
    sendBytes[aPointer++] = (byte) 1;
    sendBytes[aPointer++] = (byte) 0;
    sendBytes[aPointer++] = (byte) 0;
    sendBytes[aPointer++] = (byte) 0;
    sendBytes[aPointer++] = (byte) 0;
    sendBytes[aPointer++] = (byte) 0;
    sendBytes[aPointer++] = (byte) 0;

    //4.1.2. Question section format
    do {
      // Each dot-separated label is written as its length byte followed by its bytes; dots
      // themselves are not copied.
      dotAt = aDomain.indexOf('.', startAt);
      partLength = (dotAt == -1) ? aDomain.length() - startAt : dotAt - startAt;
      sendBytes[aPointer++] = (byte) partLength;
      System.arraycopy(domainBytes, startAt, sendBytes, aPointer, partLength);
      aPointer += partLength;
      startAt = dotAt + 1;
    }
    while (dotAt != -1);
    // The zero byte ends the name, then type 15 (MX) and class 1 (IN), each as two bytes.
    sendBytes[aPointer++] = (byte) 0;
    sendBytes[aPointer++] = (byte) 0;
    sendBytes[aPointer++] = (byte) 15;
    sendBytes[aPointer++] = (byte) 0;
    sendBytes[aPointer++] = (byte) 1;

    // The id wraps inside 15 bits and skips 0, so 32767 is followed by 1.
    requestId++;
    requestId = requestId & 32767;
    if (requestId == 0) {
      requestId++;
    }

    try {
      long anEndTime = System.currentTimeMillis();
      if (!isActive()) {
        setActive(true);
      }
      sendPayload(sendBytes);
      synchronized (syncObject) {
        //wait until notifyResult or onError clears pendingRequestId
        while (isActive() && pendingRequestId != 0) {
          // Waits up to multiplier * timeoutMillis from the time of sending; once that is used
          // up while still pending, the call throws.
          int doNotUseThisTimeSpan = (int) (anEndTime + multiplier * timeoutMillis - System.currentTimeMillis());
          if (doNotUseThisTimeSpan > 0) {
            waitMillis(doNotUseThisTimeSpan);
          } else {
            throw new ProtocolException(201, "Timeout.");
          }

        }
      }
    }
    finally {
      synchronized (syncObject) {
        // Always cleared, so a timeout or send failure does not leave the client busy.
        pendingRequestId = 0;
      }
    }
  }

  void clearLookup() {
    lookup(null);
  }

  // port to look up mail exchangers
  public int getPort() {
    return getRemotePort();
  }

  // port to look up mail exchangers
  public void setPort(int value) throws ProtocolException {
    setRemotePort(value);
  }

  // host name of the DNS server that is queried
  public String getServer() {
    return getRemoteHost();
  }

  // host name of the DNS server that is queried
  public void setServer(String value) throws ProtocolException {
    setRemoteHost(value);
  }

  public boolean isIdle() {
    return pendingRequestId == 0;
  }

  /**
   * Reads a possibly compressed DNS name into retVal and returns the offset just after it in the
   * original record, not after any jumped-to target.
   */
  private int readName(byte[] payload, int pointer, StringBuffer retVal) {
    //4.1.4. Message compression
    int result = 0;
    boolean firstCompression = true;
    int jumps = 0;
    if (pointer >= payload.length) {
      result = payload.length;
    } else {
      while (pointer < payload.length && payload[pointer] != 0) {
        // The top two bits set mark a 2-byte pointer whose low 14 bits give an offset within the
        // message.
        if ((payload[pointer] & (128 + 64)) > 0) {
          // Counting jumps up to the payload length stops pointer loops; a cut-off pointer ends
          // the read at the payload end.
          if (pointer + 1 >= payload.length || ++jumps > payload.length) {
            pointer = payload.length;
            break;
          }
          if (firstCompression) {
            firstCompression = false;
            // After the first pointer the name ends two bytes on, no matter where the jumps lead.
            result = pointer + 2;
          }
          //follow the compression pointer
          pointer = ByteUtil.readBigEndian(payload, pointer, 2) & 16383;
        } else {
          int labelLength = payload[pointer];
          if (pointer + 1 + labelLength > payload.length) {
            pointer = payload.length;
            break;
          }
          if (retVal.length() > 0) {
            retVal.append('.');
          }
          retVal.append(ByteUtil.bytesToString(payload, pointer + 1, labelLength));
          pointer += labelLength + 1;
        }
      }
      if (result == 0) {
        // Without compression the name ends one byte past its zero terminator.
        result = pointer + 1;
      }
    }
    return result;
  }

  @Override
  public void notifyReceived(byte[] payloadBytes, String hostName, int port) {
    //updates mailExchange upon completion

    StringBuffer doNotUseThisBuffer = new StringBuffer();
    //4.1.1. Header section format
    if (payloadBytes.length < 12) {
      //too short for a header
      return;
    }

    // The response id is compared to pendingRequestId in notifyResult to wake the waiting lookup.
    int doNotUseThisNumber = ByteUtil.readBigEndian(payloadBytes, 0, 2);

    //4.1.1. Header section format
    int responceCode = (payloadBytes[3] & 15);
    //RCODE        Response code - this 4 bit field is set as part of responses.  The
    //      values have the following interpretation:
    switch (responceCode) {
      case 0:
        break; //no error condition
      case 1:
        lastError = "Format error";
        break; //Format - The name server was unable to interpret the query.
      case 2:
        lastError = "Server failure";
        break; //Server failure - The name server was unable to process this query due to a problem with the name server.
      case 3:
        lastError = "Name error";
        break; //Name Error - Meaningful only for responses from an authoritative name server, this code signifies that the domain name referenced in the query does not exist.
      case 4:
        lastError = "Not implemented";
        break; //Not Implemented - The name server does not support the requested kind of query.
      case 5:
        lastError = "Refused";
        break; //Refused - The name server refuses to perform the specified operation for policy reasons.
      default:
        lastError = "Unknown Error";
        break; //Reserved for future use.
    }

    // On an error code the listener gets the question name read from offset 12 and no exchange.
    if (responceCode != 0) {
      readName(payloadBytes, 12, doNotUseThisBuffer);
      notifyResult(doNotUseThisNumber, doNotUseThisBuffer.toString(), "",
              0, 0, responceCode, lastError, false);
      return;
    }

    //QDCOUNT      an unsigned 16 bit integer specifying the number of
    //      entries in the question section.
    int doNotUseThisQuestionEntries = ByteUtil.readBigEndian(payloadBytes, 4, 2);
    //ANCOUNT      an unsigned 16 bit integer specifying the number of
    //      resource records in the answer section.
    int doNotUseThisAnswerEntries = ByteUtil.readBigEndian(payloadBytes, 6, 2);
    //NSCOUNT      an unsigned 16 bit integer specifying the number of name
    //      server resource records in the authority records
    //      section.
    int doNotUseThisNameServerEntries = ByteUtil.readBigEndian(payloadBytes, 8, 2);
    //ARCOUNT      an unsigned 16 bit integer specifying the number of
    //      resource records in the additional records section.
    int doNotUseThisAdditionalEntries = ByteUtil.readBigEndian(payloadBytes, 10, 2);

    if (doNotUseThisAnswerEntries == 0) {
      //no answer records
      lastError = "No mail servers were found.";
      // Response code 100 marks a reply with no answer records.
      notifyResult(doNotUseThisNumber, doNotUseThisBuffer.toString(), "",
              0, 0, 100, lastError, false);
      return;
    }

    int pointer = 12;
    // Skips each question, collecting its name, which is then used as the domain in every result.
    for (int loopC = 0; loopC < doNotUseThisQuestionEntries; loopC++) {
      pointer = readName(payloadBytes, pointer, doNotUseThisBuffer);
      //skip QTYPE and QCLASS
      pointer += 4;
    }

    //4.1.3. Resource record format
    int doNotUseThisLength;
    int doNotUseThisType;
    int doNotUseThisClass;
    int doNotUseThisTimeOut;
    StringBuffer doNotUseThisResultName;
    int doNotUseThisPriority;
    int bestPriority = 65535;
    String doNotUseThisExchange = "";
    for (int records = 0; records < doNotUseThisAnswerEntries; records++) {
      pointer = readName(payloadBytes, pointer, new StringBuffer());
      // Ten more bytes are needed for type, class, TTL and data length; a cut-off record ends the
      // loop.
      if (pointer < 0 || pointer + 10 > payloadBytes.length) {
        break;
      }

      doNotUseThisType = ByteUtil.readBigEndian(payloadBytes, pointer, 2);
      pointer += 2;
      doNotUseThisClass = ByteUtil.readBigEndian(payloadBytes, pointer, 2);
      pointer += 2;
      doNotUseThisTimeOut = ByteUtil.readBigEndian(payloadBytes, pointer, 4);
      pointer += 4;
      doNotUseThisLength = ByteUtil.readBigEndian(payloadBytes, pointer, 2);
      pointer += 2;

      if (doNotUseThisType == 15 && doNotUseThisClass == 1) {
        // Two bytes of preference are needed before the exchange name.
        if (pointer + 2 > payloadBytes.length) {
          break;
        }
        doNotUseThisPriority = ByteUtil.readBigEndian(payloadBytes, pointer, 2);
        doNotUseThisResultName = new StringBuffer();
        readName(payloadBytes, pointer + 2, doNotUseThisResultName);
        // Lower preference wins; on equal values the first record seen stays.
        if (doNotUseThisPriority < bestPriority) {
          bestPriority = doNotUseThisPriority;
          doNotUseThisExchange = doNotUseThisResultName.toString();
        }
        notifyResult(doNotUseThisNumber, doNotUseThisBuffer.toString(),
                doNotUseThisResultName.toString(), doNotUseThisPriority,
                doNotUseThisTimeOut, responceCode, "OK", false);
      }
      // Moves on by the stated data length, whatever type the record has.
      pointer += doNotUseThisLength;
    }

    // Set even when no MX record was read, in which case it is empty.
    mailExchange = doNotUseThisExchange;
    lastError = "OK";
    //notify is called in the loop above...
  }

  // number of times a request is retried
  public int getRetryCount() {
    return 0; //don't retry
  }

  /** Notifies the listener that a lookup result has been received. */
  public void notifyResult(int requestId, String domain, String mailExchange, int preference, int timeout, int response, String errorText, boolean validated)

  {
    // Only a reply to the waiting request clears it and wakes the lookup; the listener is called
    // for every reply.
    if (requestId == pendingRequestId) {
      pendingRequestId = 0;
      MapUtil.wakeAll(syncObject);
    }

    if (listener != null) {
      listener.onResult(requestId, domain, mailExchange, preference, timeout, response, errorText, validated);
    }
  }

  @Override
  public void onError(int code, String text) {
    // Any error ends the wait in lookup, whatever request was pending.
    lastError = text;
    pendingRequestId = 0;
    MapUtil.wakeAll(syncObject);

    if (listener != null) {
      listener.onError(code, text);
    }
  }
}
