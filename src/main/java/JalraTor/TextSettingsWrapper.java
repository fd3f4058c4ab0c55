package JalraTor;

/**
 * Facade over TextSettings. ProtocolException from setters and actions is rethrown as a
 * ChannelException, and status events go to an optional TokenProvider.
 */
public class TextSettingsWrapper implements StatusListener2
{            
    private TextSettings delegate = null;
    
    private TokenProvider listener = null;
            
    
    public TextSettingsWrapper() {
    
        this(null);
    }
    
    
    public TextSettingsWrapper(TokenProvider listener) {
    
        this(listener, null);
    }
    
    
    /**
     * When owner is null, this wrapper acts as the owner.
     */
    public TextSettingsWrapper(TokenProvider listener, Object owner) {
    
        this.listener = listener;
                
        try {
        
            this.delegate = new TextSettings(this, owner == null ? this : owner);

            // Defaults are applied while the initializing flag is set. The flag is cleared
            // afterwards, even if a setter fails.
            this.delegate.initializing = true;

            this.delegate.setActive(false);
            this.delegate.setText("");

            // Default size is 88 and default limit is 60. The text fields start as empty strings
            // and the wrapper starts inactive and disabled.
            this.delegate.setSize(88);
            this.delegate.setTitle("");

            this.delegate.setLabel("");
            this.delegate.setSuffix("");

            this.delegate.setLimit(60);
            this.delegate.setPrefix("");

            this.delegate.setEnabled(false);
            
        }
        catch (ProtocolException exception) {
        }
        
        // If the TextSettings constructor threw, delegate is null here and this line throws a
        // NullPointerException.
        this.delegate.initializing = false;
    }
    
    
    public void setListener(TokenProvider listener) {
    
        this.listener = listener;
    }
    
    
    /**
     * Getters call the delegate directly, because none of them declare a ProtocolException.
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
    
    
    public int getSize() {
    
        return this.delegate.getSize();
    }
    
    
    public void setSize(int size) {
    
        try {
            this.delegate.setSize(size);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public String getTitle() {
    
        return this.delegate.getTitle();
    }
    
    
    public void setTitle(String title) {
    
        try {
            this.delegate.setTitle(title);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public String getLabel() {
    
        return this.delegate.getLabel();
    }
    
    
    public void setLabel(String label) {
    
        try {
            this.delegate.setLabel(label);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public String getSuffix() {
    
        return this.delegate.getSuffix();
    }
    
    
    public void setSuffix(String suffix) {
    
        try {
            this.delegate.setSuffix(suffix);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public int getLimit() {
    
        return this.delegate.getLimit();
    }
    
    
    public void setLimit(int limit) {
    
        try {
            this.delegate.setLimit(limit);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public String getPrefix() {
    
        return this.delegate.getPrefix();
    }
    
    
    public void setPrefix(String prefix) {
    
        try {
            this.delegate.setPrefix(prefix);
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
     * Passes reset to the delegate. Failures surface as a ChannelException.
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
    
        try {
            return this.delegate.getOption(optionId);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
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
    
    
    /**
     * finish, flush and clearBuffer are separate delegate calls. This wrapper does not enforce any
     * order between them.
     */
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
        
            // The null check lets close() run after a constructor that failed.
            if (this.delegate != null) {
            
                this.delegate.dispose();
            }
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Events are dropped when no listener is set. Otherwise they are forwarded unchanged.
     */
    @Override
    public void onStatus(int id, String msg) {
    
        if (this.listener != null) {
        
            this.listener.onStatus(id, msg);
        }
    }
    
    
    @Override
    public void onEvent(int id, String type, String msg) {
    
        if (this.listener != null) {
        
            this.listener.onEvent(id, type, msg);
        }
    }
    
    
    @Override
    public void onWarning(int id, String msg) {
    
        if (this.listener != null) {
        
            this.listener.onWarning(id, msg);
        }
    }
}
