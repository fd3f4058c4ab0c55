/*
 * Owns one KerberosClient for its whole life: the constructor creates it and loads fixed defaults
 * while the initializing flag is set, and close disposes it. Property getters read the client
 * directly, while setters and actions rewrap failures. The wrapper passes itself to the client, so
 * the client's status, event and warning callbacks arrive here before reaching the listener.
 */
package JalraTor;

/**
 * Facade over KerberosClient. ProtocolException from setters and actions is rethrown as a
 * ChannelException, and status events go to an optional TokenProvider.
 */
public class KerberosClientWrapper implements StatusListener2
{            
    /**
     * Assigned only in the constructor; every method below reads it.
     */
    private KerberosClient delegate = null;
    
    /**
     * Optional. The three callbacks check it for null and drop events when it is unset.
     */
    private TokenProvider listener = null;
            
    
    /**
     * Builds a wrapper with no listener and no owner.
     */
    public KerberosClientWrapper() {
    
        this(null);
    }
    
    
    public KerberosClientWrapper(TokenProvider listener) {
    
        this(listener, null);
    }
    
    
    /**
     * The listener is stored before the client exists, so any callback raised while the defaults
     * are applied already reaches it.
     */
    public KerberosClientWrapper(TokenProvider listener, Object owner) {
    
        this.listener = listener;
                
        try {
        
            // When owner is null, the wrapper stands in as owner as well as being passed as the
            // first argument.
            this.delegate = new KerberosClient(this, owner == null ? this : owner);

            // initializing is true only while the defaults below are applied, and is reset after
            // the catch.
            this.delegate.initializing = true;

            this.delegate.setActive(false);
            this.delegate.setText("");

            // The KDC port defaults to 88 and the timeout to 60. The text fields start as empty strings
            // and the wrapper starts inactive and disabled.
            this.delegate.setKdcPort(88);
            this.delegate.setKdcHost("");

            this.delegate.setPassword("");
            this.delegate.setSpn("");

            this.delegate.setTimeout(60);
            this.delegate.setUser("");

            // This is the last default. A ProtocolException at any earlier step skips it and every
            // later step, since the catch is empty.
            this.delegate.setEnabled(false);
            
        }
        catch (ProtocolException exception) {
        }
        
        // If the KerberosClient constructor threw, delegate is null here and this line throws a
        // NullPointerException.
        this.delegate.initializing = false;
    }
    
    
    public void setListener(TokenProvider listener) {
    
        this.listener = listener;
    }
    
    
    /**
     * Returns the array the client's getData gives; this wrapper neither copies it nor translates
     * exceptions.
     */
    public byte[] getData() {
    
        return this.delegate.getData();
    }
    
    
    public String getText() {
    
        return this.delegate.getText();
    }
    
    
    public void setText(String text) {
    
        try {
            this.delegate.setText(text);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public int getKdcPort() {
    
        return this.delegate.getKdcPort();
    }
    
    
    public void setKdcPort(int kdcPort) {
    
        try {
            this.delegate.setKdcPort(kdcPort);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public String getKdcHost() {
    
        return this.delegate.getKdcHost();
    }
    
    
    public void setKdcHost(String kdcHost) {
    
        try {
            this.delegate.setKdcHost(kdcHost);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public String getPassword() {
    
        return this.delegate.getPassword();
    }
    
    
    public void setPassword(String password) {
    
        try {
            this.delegate.setPassword(password);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public String getSpn() {
    
        return this.delegate.getSpn();
    }
    
    
    public void setSpn(String spn) {
    
        try {
            this.delegate.setSpn(spn);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public int getTimeout() {
    
        return this.delegate.getTimeout();
    }
    
    
    public void setTimeout(int timeout) {
    
        try {
            this.delegate.setTimeout(timeout);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public String getUser() {
    
        return this.delegate.getUser();
    }
    
    
    public void setUser(String user) {
    
        try {
            this.delegate.setUser(user);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public boolean isEnabled() {
    
        return this.delegate.isEnabled();
    }
    
    
    public void setEnabled(boolean enabled) {
    
        try {
            this.delegate.setEnabled(enabled);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Sets ("Name=Value") or reads ("Name") a setting of the Kerberos client.
     */
    public String config(String setting) {
    
        try {
            return this.delegate.config(setting);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Delegates to the client's requestTicket; a ProtocolException comes back as ChannelException.
     */
    public void requestTicket() {
    
        try {
            this.delegate.requestTicket();
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Resets the client only; the listener field here is left untouched.
     */
    public void reset() {
    
        try {
            this.delegate.reset();
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Gets the setting of the specified setting
     *
     * @param optionId The ID of the setting
     * @return The setting
     */
    public String getOption(String optionId) {
    
        // Passes the id to the client's getOption and returns its string unchanged.
        try {
            return this.delegate.getOption(optionId);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * clearBuffer, flush and finish each call the client method of the same name, with the same
     * rewrapping.
     */
    public void clearBuffer() {
    
        try {
            this.delegate.clearBuffer();
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public void flush() {
    
        try {
            this.delegate.flush();
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public void finish() {
    
        try {
            this.delegate.finish();
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public void close() {
    
        try {
        
            // The null check makes close do nothing when no client was assigned. The field is not
            // cleared, so later calls still reach the disposed client.
            if (this.delegate != null) {
            
                this.delegate.dispose();
            }
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Forwards the status id and message to the listener's onStatus.
     */
    @Override
    public void onStatus(int id, String msg) {
    
        if (this.listener != null) {
        
            this.listener.onStatus(id, msg);
        }
    }
    
    
    /**
     * Forwards id, type and message unchanged.
     */
    @Override
    public void onEvent(int id, String type, String msg) {
    
        if (this.listener != null) {
        
            this.listener.onEvent(id, type, msg);
        }
    }
    
    
    /**
     * Forwards warnings behind the same null check.
     */
    @Override
    public void onWarning(int id, String msg) {
    
        if (this.listener != null) {
        
            this.listener.onWarning(id, msg);
        }
    }
}
