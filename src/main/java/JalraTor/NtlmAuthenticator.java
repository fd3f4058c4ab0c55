/*
 * Builds NTLM tokens through an NtlmContext, keeping the user name, password, challenge and
 * generated tokens in separate TextBuffers. A caller calls generateNegotiate to fill the negotiate
 * buffer, then passes the server challenge to setChallenge (decoded first when DecodeToken is on),
 * then calls generateAuthenticate. Each token getter returns either the raw buffer bytes or, when
 * EncodeToken is on, a freshly encoded copy kept in a shared buffer. The state field records that
 * a negotiate is in progress and blocks switching the platform-API mode until the authenticate
 * step or a reset. Config keys are read and written through processConfig, and keys it does not
 * know go to the superclass.
 */
package JalraTor;

/** Produces NTLM negotiate and authenticate tokens.
	<p><b>Config parameters:</b>
	<ul>
	<li>UsePlatformNTLMAPI
	<li>EncodeToken
	<li>DecodeToken
	<li>Workstation
	</ul>
 */
public class NtlmAuthenticator extends SettingsBase {
  private NtlmContext context;
  
  
  /**
   * Holds the user name: setUser and getUser read and write this buffer, and its text is the
   * second argument to createToken.
   */
  private TextBuffer passwordBuffer = new TextBuffer();
  /**
   * Holds the password: setPassword and getPassword use this buffer, and its text is the fourth
   * argument to createToken.
   */
  private TextBuffer responseBuffer = new TextBuffer();
  private TextBuffer authenticateBuffer = new TextBuffer();
  private TextBuffer challengeBuffer = new TextBuffer();
  private TextBuffer negotiateBuffer = new TextBuffer();
  /**
   * Scratch buffer reused by all three token getters, so it only holds the result of the latest
   * encoded get.
   */
  private TextBuffer encodedBuffer = new TextBuffer();
  
  private boolean encodeToken;
  private boolean decodeToken;
  private boolean useNativeApi;
  
  /**
   * 1 after generateNegotiate, 0 after construction, reset or generateAuthenticate; while nonzero,
   * setUseNativeApi rejects a change of mode.
   */
  private int state;
  private ComponentHost owner;
  
  public NtlmAuthenticator(Object parent, Object initData) {
    super(initData);
    if (parent instanceof ComponentHost) {
      owner = (ComponentHost)parent;
    }
    context = new NtlmContext(false);
    // Clears the buffers and sets state to 0 before setUseNativeApi runs below, so that call
    // cannot throw here.
    resetState();
    this.encodeToken = true;
    this.decodeToken = true;
    this.useNativeApi = false;
    // Pushes the initial false mode into the context so the context and the field agree from the
    // start.
    setUseNativeApi(useNativeApi);
  }

  /**
   * Initialize the user name.
   */
  public void setUser(String user) {
    passwordBuffer.setText(user);
  }

  /**
   * Get the user name.
   */
  public String getUser() {
    return(passwordBuffer.getText());
  }

  /**
   * Initialize the password.
   */
  public void setPassword(String password) {
    responseBuffer.setText(password);
  }

  /**
   * Get the password.
   */
  public String getPassword() {
    return(responseBuffer.getText());
  }

  /**
   * Set the LM response mode.
   */
  public void setLmResponseMode(int mode) {
    // Only 1 selects the first mode; any other value, such as 0 or 3, selects mode two, so a later
    // getLmResponseMode returns 2.
    if (mode == 1) context.setLmModeTwo(false);
    else context.setLmModeTwo(true);
  }

  /**
   * Get the LM response mode.
   */
  public int getLmResponseMode() {
    return(context.isLmModeTwo() ? 2 : 1);
  }

  /**
   * Get Type 3 NTLM message.
   */
  public byte[] getAuthenticateMessage() {
    if (encodeToken) {
      encodedBuffer.setBytes(ByteUtil.encode(authenticateBuffer.getBytes(), false));
      return(encodedBuffer.getBytes());
    }
    else {
      return(authenticateBuffer.getBytes());
    }
  }

  /**
   * Initialize Type 2 NTLM message.
   */
  public void setChallenge(byte[] challenge) {
    challengeBuffer.setBytes(challenge);
    // The stored bytes are decoded in place, so getChallengeMessage with encoding on re-encodes
    // the decoded form.
    if (decodeToken) challengeBuffer.decode();
  }

  /**
   * Get Type 2 NTLM message.
   */
  public byte[] getChallengeMessage() {
    if (encodeToken) {
      encodedBuffer.setBytes(ByteUtil.encode(challengeBuffer.getBytes(), false));
      return(encodedBuffer.getBytes());
    }
    else {
      return(challengeBuffer.getBytes());
    }
  }

  /**
   * Get Type 1 NTLM message.
   */
  public byte[] getNegotiateMessage() {
    if (encodeToken) {
      encodedBuffer.setBytes(ByteUtil.encode(negotiateBuffer.getBytes(), false));
      return(encodedBuffer.getBytes());
    }
    else {
      return(negotiateBuffer.getBytes());
    }
  }

  /**
   * Use the platform NTLM API to establish the security context.
   */
  public void setUseNativeApi(boolean useNativeApi) {
    // Throws only when a negotiate is pending and the value actually changes; setting the same
    // value while busy is allowed.
    if ((state != 0) && (this.useNativeApi != useNativeApi)) {
      throw new ProtocolException(101, "Component is busy.");
    }
    this.useNativeApi = useNativeApi;
    context.setUsePlatformApi(this.useNativeApi);
  }

  /**
   * Get the security context.
   */
  public Certificate2 getSecurityContext() {
    return(context.getSecurityContext());
  }

  /**
   * Set the security context.
   */
  public void setSecurityContext(Certificate2 securityContext) {
    // A null argument only turns off use of the context; the previously stored security context is
    // left in place.
    if (securityContext != null) {
      context.setSecurityContext(securityContext);
      context.setUseSecurityContext(true);
    }
    else {
      context.setUseSecurityContext(false);
    }
  }

  /**
   * Generate Type 1 NTLM message.
   */
  public void generateNegotiate() {
    // No challenge exists yet, so EMPTY_BYTES is passed where generateAuthenticate passes the
    // challenge bytes.
    negotiateBuffer.setBytes(context.createToken(
    		        "NTLM", passwordBuffer.getText(), "", responseBuffer.getText(), "", EMPTY_BYTES, null));
    state = 1;
  }

  /**
   * Generate Type 3 NTLM message.
   */
  public void generateAuthenticate() {
    // setChallenge must have been called with non-empty data first.
    if (challengeBuffer.length() <= 0) {
      throw new ProtocolException(103, "ChallengeToken must be specified.");
    }
    // Throws only when both user and password are empty and the platform API is off; either one
    // alone is enough to continue.
    if ((passwordBuffer.length() <= 0) && (responseBuffer.length() <= 0) && !useNativeApi) {
      throw new ProtocolException(102, "User and password must be specified.");
    }
    authenticateBuffer.setBytes(context.createToken(
    		       "NTLM", passwordBuffer.getText(), "", responseBuffer.getText(), "", challengeBuffer.getBytes(), null));
    // Ending the exchange clears the busy state so the API mode can be switched again.
    state = 0;
  }

  /** Reset component. */
  public void reset() {
    resetState();
  }

  @Override
  protected String processConfig(PropertyReader propRdr) throws ProtocolException {
    // For each known key a get returns the current value, while a set changes it and falls through
    // to return an empty string.
    if (propRdr.matches("UsePlatformNTLMAPI")) {
      if (propRdr.isGet()) return((useNativeApi) ? "True" : "False");
      setUseNativeApi(propRdr.getBooleanValue());
    }
    else if (propRdr.matches("Workstation")) {
      if (propRdr.isGet()) return(context.getWorkstation());
      context.setWorkstation(propRdr.getStringValue());
    }
    else if (propRdr.matches("EncodeToken")) {
      if (propRdr.isGet()) return((encodeToken) ? "True" : "False");
      encodeToken = propRdr.getBooleanValue();
    }
    else if (propRdr.matches("DecodeToken")) {
      if (propRdr.isGet()) return((decodeToken) ? "True" : "False");
      decodeToken = propRdr.getBooleanValue();
    }
    else if (propRdr.matches("m_ntlmNoLMResponseNTLMv1")) {
      if (propRdr.isGet()) return(context.isNoLmResponseNtlmV1() ? "True" : "False");
      context.setNoLmResponseNtlmV1(propRdr.getBooleanValue());
    }
    else {
      // Unrecognised keys are delegated to the superclass, whose return value is passed back
      // unchanged.
      return(super.processConfig(propRdr));
    }
    return("");
  }

  /**
   * Clears every buffer and the busy state, but leaves the encode/decode flags, API mode and
   * context settings as they are.
   */
  private void resetState() {
    passwordBuffer.clear();
    responseBuffer.clear();
    negotiateBuffer.clear();
    challengeBuffer.clear();
    authenticateBuffer.clear();
    encodedBuffer.clear();
    state = 0;
  }
  

}
