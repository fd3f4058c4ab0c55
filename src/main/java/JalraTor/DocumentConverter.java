/*
 * Wraps a single ZeroedValue, created in the constructor, behind a settings API of int codes and
 * their names; property and action calls go to that core. Setters and actions turn a
 * ProtocolException into a ChannelException, while most plain getters pass the core's result
 * through with no translation. The Name methods map codes to upper-case names and back, matching
 * case-insensitively and routing through the int setters. The converter also receives the core's
 * ReplicateLogger events and relays each one to an optional LogListener3, dropping it when none is
 * set.
 */
package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;

public class DocumentConverter implements ReplicateLogger
{
    /**
     * Input format codes. getFormatName and setFormatName translate them to and from XML, JSON and
     * EDIFACT, and any other int read back from the core makes getFormatName throw.
     */
    public static final int FORMAT_XML = 0;
    
    public static final int FORMAT_JSON = 1;
    
    public static final int FORMAT_EDIFACT = 2;
    
    /**
     * Output format codes reuse the values 0 to 2 and the same three names as the input format
     * codes.
     */
    public static final int OUTPUT_FORMAT_XML = 0;
    
    public static final int OUTPUT_FORMAT_JSON = 1;
    
    public static final int OUTPUT_FORMAT_EDIFACT = 2;
    
    /**
     * Mode codes 0 to 6. The constructor starts the core in MODE_AUTOMATIC, and getModeName
     * returns each constant's name without the MODE_ prefix, such as BIZ_TALK for 2.
     */
    public static final int MODE_AUTOMATIC = 0;
    
    public static final int MODE_BINARY = 1;
    
    public static final int MODE_BIZ_TALK = 2;
    
    public static final int MODE_SEF = 3;
    
    public static final int MODE_BOTS = 4;
    
    public static final int MODE_ALTOVA = 5;
    
    public static final int MODE_JSON = 6;
    
    /**
     * Line ending codes 0 to 3, named NONE, CR, LF and CRLF by getLineEndingName and
     * setLineEndingName.
     */
    public static final int LINE_ENDING_NONE = 0;
    
    public static final int LINE_ENDING_CR = 1;
    
    public static final int LINE_ENDING_LF = 2;
    
    public static final int LINE_ENDING_CRLF = 3;
    
    /**
     * Holds every property value; this class keeps no copy, so each getter reads back whatever the
     * core currently holds.
     */
    private ZeroedValue core = null;
    
    /**
     * Receiver of relayed events. Null is allowed and makes every callback below a no-op.
     */
    private LogListener3 listener = null;
    
    
    /**
     * Builds a converter with no listener and no owner, so events are dropped until setListener is
     * called.
     */
    public DocumentConverter() {
    
        this(null);
    }
    
    
    /**
     * Passes a null owner, which the three-argument constructor replaces with this converter.
     */
    public DocumentConverter(LogListener3 listener) {
    
        this(listener, null);
    }
    
    
    /**
     * The listener is stored first, then the core is built and given its defaults while its closed
     * flag is set.
     */
    public DocumentConverter(LogListener3 listener, Object owner) {
    
        this.listener = listener;
        
        try {
        
            // The converter passes itself as the first argument and, when owner is null, as the
            // second argument too.
            this.core = new ZeroedValue(this, owner == null ? this : owner);
            
            // closed stays true only while the four defaults below are applied, and is cleared
            // after the try block.
            this.core.closed = true;
            
            // Defaults are validateState(false), disabled, automatic mode and non-strict. A
            // ProtocolException from any of them is swallowed, and the defaults after the failing
            // call are not applied.
            this.core.validateState(false);                     
            this.core.setEnabled(false);
            this.core.setMode(MODE_AUTOMATIC);
            this.core.setStrict(false);
            
        }
        catch (ProtocolException exception) {
        }
        
        // Runs after the catch, so the flag is cleared even when applying a default failed.
        this.core.closed = false;
    }
    
    
    /**
     * Can be called at any time; callbacks read the field on each event, so the new listener sees
     * only later events.
     */
    public void setListener(LogListener3 listener) {
    
        this.listener = listener;
    }
    
        
    /**
     * Gets the name parameter
     *
     * @return The name parameter
     */
    public String getName() {
        // Read directly from the core with no exception translation, as in the other plain
        // getters.
        return core.getName();
    }
    
    
    /**
     * Sets the name parameter
     *
     * @param name To set the setting to
     */
    public void setName(String name) {
    
        try {
            core.setName(name);
        }
        catch (ProtocolException exception) {
        
            // Only ProtocolException is wrapped; any other exception from the core propagates
            // unchanged.
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Gets the prefix parameter
     *
     * @return The prefix parameter
     */
    public String getPrefix() {
        return core.getPrefix();
    }
    
    
    /**
     * Set the prefix parameter
     *
     * @param prefix To set the setting to
     */
    public void setPrefix(String prefix) {
    
        try {
            core.setPrefix(prefix);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Gets the format parameter
     *
     * @return The format parameter
     */
    public int getFormat() {
        return core.getFormat();
    }
    
    
    /**
     * Gets the format parameter as a string
     *
     * @return The format parameter
     */
    public String getFormatName() {
    
        try {
        
            // Reads through getFormat, so the value is whatever the core holds now; for example, 2
            // returns EDIFACT.
            int format = getFormat();
            
            switch (format) {
            
                case FORMAT_XML:
                    
                    return "XML";
                    
                case FORMAT_JSON:
                    
                    return "JSON";
                    
                case FORMAT_EDIFACT:
                    
                    return "EDIFACT";
            }
            
            // Thrown inside the try so the catch below rewraps it; a stored 3 ends as a
            // ChannelException about the Enum value '3'.
            throw new ProtocolException("The Enum value " + "'" + format + "' is invalid.");
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Sets the format parameter
     *
     * @param format To set the setting to
     */
    public void setFormat(int format) {
    
        try {
            core.setFormat(format);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Sets the format parameter as a string
     *
     * @param format To set the setting to
     */
    public void setFormatName(String format) {
    
        try {
        
            // A null name takes the same ChannelException path as an unknown name.
            if (format == null)
                
                throw new ProtocolException("The Enum string value can't be null.");
                
            // Matching ignores case, so json or Json both select FORMAT_JSON (1). The call goes
            // through setFormat, whose ChannelException passes out untouched because only
            // ProtocolException is caught here.
            if (format.equalsIgnoreCase("XML")) {
            
                setFormat(FORMAT_XML);
                
            } else if (format.equalsIgnoreCase("JSON")) {
            
                setFormat(FORMAT_JSON);
                
            } else if (format.equalsIgnoreCase("EDIFACT")) {
            
                setFormat(FORMAT_EDIFACT);
                
            } else {
            
                throw new ProtocolException("The Enum string value " + "'" + format + "' is invalid.");
            }
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Gets the suffix parameter
     *
     * @return The suffix parameter
     */
    public String getSuffix() {
        return core.getSuffix();
    }
    
    
    /**
     * Sets the suffix parameter
     *
     * @param suffix To set the setting to
     */
    public void setSuffix(String suffix) {
    
        try {
            core.setSuffix(suffix);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Gets the encoding parameter
     *
     * @return The encoding parameter
     */
    public String getEncoding() {
        return core.getEncoding();
    }
    
    
    /**
     * Sets the encoding parameter
     *
     * @param encoding To set the setting to
     */
    public void setEncoding(String encoding) {
    
        try {
            core.setEncoding(encoding);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Gets the output format parameter
     *
     * @return The output format parameter
     */
    public int getOutputFormat() {
        return core.getOutputFormat();
    }
    
    
    /**
     * Gets the output format parameter as a string
     *
     * @return The output format parameter
     */
    public String getOutputFormatName() {
    
        try {
        
            // Decoded with the OUTPUT_FORMAT_ constants; since they equal the FORMAT_ values,
            // output 1 and input 1 both read as JSON.
            int outputFormat = getOutputFormat();
            
            switch (outputFormat) {
            
                case OUTPUT_FORMAT_XML:
                    
                    return "XML";
                    
                case OUTPUT_FORMAT_JSON:
                    
                    return "JSON";
                    
                case OUTPUT_FORMAT_EDIFACT:
                    
                    return "EDIFACT";
            }
            
            throw new ProtocolException("The Enum value " + "'" + outputFormat + "' is invalid.");
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Sets the output format parameter
     *
     * @param outputFormat To set the setting to
     */
    public void setOutputFormat(int outputFormat) {
    
        try {
            core.setOutputFormat(outputFormat);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Sets the output format parameter as a string
     *
     * @param outputFormat To set the setting to
     */
    public void setOutputFormatName(String outputFormat) {
    
        try {
        
            if (outputFormat == null)
                
                throw new ProtocolException("The Enum string value can't be null.");
                
            // Same case-insensitive whole-name matching as setFormatName, applied through
            // setOutputFormat.
            if (outputFormat.equalsIgnoreCase("XML")) {
            
                setOutputFormat(OUTPUT_FORMAT_XML);
                
            } else if (outputFormat.equalsIgnoreCase("JSON")) {
            
                setOutputFormat(OUTPUT_FORMAT_JSON);
                
            } else if (outputFormat.equalsIgnoreCase("EDIFACT")) {
            
                setOutputFormat(OUTPUT_FORMAT_EDIFACT);
                
            } else {
            
                throw new ProtocolException("The Enum string value " + "'" + outputFormat + "' is invalid.");
            }
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Gets the enabled parameter
     *
     * @return The enabled parameter
     */
    public boolean isEnabled() {
        return core.isEnabled();
    }
    
    
    /**
     * Sets the enabled parameter
     *
     * @param enabled To set the setting to
     */
    public void setEnabled(boolean enabled) {
    
        try {
            core.setEnabled(enabled);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public String getDelimiter() {
    
        return core.getDelimiter();
    }
    
    
    public void setDelimiter(String delimiter) {
    
        try {
            core.setDelimiter(delimiter);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Gets the width parameter
     *
     * @return The width parameter
     */
    public int getWidth() {
        return core.getWidth();
    }
    
    
    /**
     * Gets the height parameter
     *
     * @return The height parameter
     */
    public int getHeight() {
        return core.getHeight();
    }
    
    
    /**
     * Sets the width parameter
     *
     * @param width To set the setting to
     */
    public void setWidth(int width) {
    
        try {
            core.setWidth(width);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Gets the mode parameter
     *
     * @return The mode parameter
     */
    public int getMode() {
        return core.getMode();
    }
    
    
    /**
     * Gets the mode parameter as a string
     *
     * @return The mode parameter
     */
    public String getModeName() {
    
        try {
        
            int mode = getMode();
            
            // Seven cases cover codes 0 to 6. For example, a stored 4 returns BOTS, while 7 falls
            // through to the ProtocolException below.
            switch (mode) {
            
                case MODE_AUTOMATIC:
                    
                    return "AUTOMATIC";
                    
                case MODE_BINARY:
                    
                    return "BINARY";
                    
                case MODE_BIZ_TALK:
                    
                    return "BIZ_TALK";
                    
                case MODE_SEF:
                    
                    return "SEF";
                    
                case MODE_BOTS:
                    
                    return "BOTS";
                    
                case MODE_ALTOVA:
                    
                    return "ALTOVA";
                    
                case MODE_JSON:
                    
                    return "JSON";
            }
            
            throw new ProtocolException("The Enum value " + "'" + mode + "' is invalid.");
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Sets the mode parameter
     *
     * @param mode To set the setting to
     */
    public void setMode(int mode) {
    
        try {
            core.setMode(mode);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Sets the mode parameter as a string
     *
     * @param mode To set the setting to
     */
    public void setModeName(String mode) {
    
        try {
        
            if (mode == null)
                
                throw new ProtocolException("The Enum string value can't be null.");
                
            // Names are tested in the same order as the constants. BIZ_TALK must include the
            // underscore, so BIZTALK is rejected.
            if (mode.equalsIgnoreCase("AUTOMATIC")) {
            
                setMode(MODE_AUTOMATIC);
                
            } else if (mode.equalsIgnoreCase("BINARY")) {
            
                setMode(MODE_BINARY);
                
            } else if (mode.equalsIgnoreCase("BIZ_TALK")) {
            
                setMode(MODE_BIZ_TALK);
                
            } else if (mode.equalsIgnoreCase("SEF")) {
            
                setMode(MODE_SEF);
                
            } else if (mode.equalsIgnoreCase("BOTS")) {
            
                setMode(MODE_BOTS);
                
            } else if (mode.equalsIgnoreCase("ALTOVA")) {
            
                setMode(MODE_ALTOVA);
                
            } else if (mode.equalsIgnoreCase("JSON")) {
            
                setMode(MODE_JSON);
                
            } else {
            
                throw new ProtocolException("The Enum string value " + "'" + mode + "' is invalid.");
            }
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Gets the line ending parameter
     *
     * @return The line ending parameter
     */
    public int getLineEnding() {
        return core.getLineEnding();
    }
    
    
    /**
     * Gets the line ending parameter as a string
     *
     * @return The line ending parameter
     */
    public String getLineEndingName() {
    
        try {
        
            int lineEnding = getLineEnding();
            
            // Four cases cover 0 to 3; for example, 3 returns CRLF and 4 throws.
            switch (lineEnding) {
            
                case LINE_ENDING_NONE:
                    
                    return "NONE";
                    
                case LINE_ENDING_CR:
                    
                    return "CR";
                    
                case LINE_ENDING_LF:
                    
                    return "LF";
                    
                case LINE_ENDING_CRLF:
                    
                    return "CRLF";
            }
            
            throw new ProtocolException("The Enum value " + "'" + lineEnding + "' is invalid.");
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Sets the line ending parameter
     *
     * @param lineEnding To set the setting to
     */
    public void setLineEnding(int lineEnding) {
    
        try {
            core.setLineEnding(lineEnding);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Sets the line ending parameter as a string
     *
     * @param lineEnding To set the setting to
     */
    public void setLineEndingName(String lineEnding) {
    
        try {
        
            if (lineEnding == null)
                
                throw new ProtocolException("The Enum string value can't be null.");
                
            // Names are compared whole, so CR does not match CRLF; each accepted string picks
            // exactly one code.
            if (lineEnding.equalsIgnoreCase("NONE")) {
            
                setLineEnding(LINE_ENDING_NONE);
                
            } else if (lineEnding.equalsIgnoreCase("CR")) {
            
                setLineEnding(LINE_ENDING_CR);
                
            } else if (lineEnding.equalsIgnoreCase("LF")) {
            
                setLineEnding(LINE_ENDING_LF);
                
            } else if (lineEnding.equalsIgnoreCase("CRLF")) {
            
                setLineEnding(LINE_ENDING_CRLF);
                
            } else {
            
                throw new ProtocolException("The Enum string value " + "'" + lineEnding + "' is invalid.");
            }
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Gets the strict parameter
     *
     * @return The strict parameter
     */
    public boolean isStrict() {
        return core.isStrict();
    }
    
    
    /**
     * Sets the strict parameter
     *
     * @param strict To set the setting to
     */
    public void setStrict(boolean strict) {
    
        try {
            core.setStrict(strict);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public void setHeader(String header) {
    
        try {
            core.setHeader(header);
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
            // The id is handed to core.applyConfigProperty, and its string result is returned
            // unchanged.
            return core.applyConfigProperty(optionId);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Gets the value of the content parameter
     *
     * @return The content parameter
     */
    public String getContent() {
    
        try {
            // Unlike the plain getters, reading content can raise ProtocolException, which is
            // rewrapped here.
            return core.getContent();
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Sets the content parameter
     *
     * @param content To set the setting to
     */
    public void setContent(String content) {
    
        try {
            core.setContent(content);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public String getLocation() {
    
        try {
            // Reading location also goes through the core's checked path and is rewrapped like
            // getContent.
            return core.getLocation();
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public void setLocation(String location) {
    
        try {
            core.setLocation(location);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Sets the title parameter
     *
     * @param title To set the setting to
     */
    public void setTitle(String title) {
    
        try {
            core.setTitle(title);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public void readFrom(InputStream inputStream) {
    
        try {
            // Passes the stream to core.readFrom. appendFrom below calls core.appendFrom with the
            // same handling, and neither closes the stream here.
            core.readFrom(inputStream);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public void clear() {
    
        try {
            // Delegates to core.clear(); the converter's listener field is left as it is.
            core.clear();
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public void setSchema(String schemaToUse) {
    
        try {
            core.setSchema(schemaToUse);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public void appendFrom(InputStream inputStream) {
    
        try {
            core.appendFrom(inputStream);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public void writeTo(OutputStream outputStream) {
    
        try {
            // Writes through core.writeTo; nothing here closes the stream, so it stays with the
            // caller.
            core.writeTo(outputStream);
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public void flushOutput() {
    
        try {
            // Delegates to core.flushOutput, with the usual ProtocolException rewrapping.
            core.flushOutput();
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    public void close() {
    
        try {
        
            // The null check lets close return quietly when no core was assigned. It calls
            // core.toggleClosed and keeps the field pointing at the same core.
            if (core != null) {
            
                core.toggleClosed();
            }
        }
        catch (ProtocolException exception) {
        
            throw new ChannelException(exception);
        }
    }
    
    
    /**
     * Relays to logError with the arguments in the same order; when listener is null the event is
     * dropped.
     */
    @Override
    public void onStartElement(String func, String section, int code, String msg) {
    
        if (listener != null) {
        
            listener.logError(func, section, code, msg);
        }
    }
    
    
    /**
     * Relays to logInfo.
     */
    @Override
    public void onStartGroup(String func, String section, String msg) {
    
        if (listener != null) {
        
            listener.logInfo(func, section, msg);
        }
    }
    
    
    /**
     * onFinish carries no data and asks the listener to flush.
     */
    @Override
    public void onFinish() {
    
        if (listener != null) {
        
            listener.flush();
        }
    }
    
    
    /**
     * Relays to logEntry, the four-argument counterpart of the logError relay above.
     */
    @Override
    public void onEndElement(String func, String section, int code, String msg) {
    
        if (listener != null) {
        
            listener.logEntry(func, section, code, msg);
        }
    }
    
    
    /**
     * Relays the code and message to logCode.
     */
    @Override
    public void onError(int code, String msg) {
    
        if (listener != null) {
        
            listener.logCode(code, msg);
        }
    }
    
    
    /**
     * Passes the name and value pair to logPair.
     */
    @Override
    public void onWarning(String name, String value) {
    
        if (listener != null) {
        
            listener.logPair(name, value);
        }
    }
    
    
    /**
     * Relays all four strings, in order, to logTrace.
     */
    @Override
    public void onStartInterchange(String func, String section, String cmdLine, String msg) {
    
        if (listener != null) {
        
            listener.logTrace(func, section, cmdLine, msg);
        }
    }
    
    
    /**
     * Relays to logWarning.
     */
    @Override
    public void onEndGroup(String func, String section, String msg) {
    
        if (listener != null) {
        
            listener.logWarning(func, section, msg);
        }
    }
    
    
    /**
     * Relays to logStatus.
     */
    @Override
    public void onSegment(String func, String section, String msg) {
    
        if (listener != null) {
        
            listener.logStatus(func, section, msg);
        }
    }
    
    
    /**
     * Relays the single message to logMessage.
     */
    @Override
    public void onLog(String msg) {
    
        if (listener != null) {
        
            listener.logMessage(msg);
        }
    }
    
    
    /**
     * Relays to logDetail.
     */
    @Override
    public void onEndInterchange(String func, String section, String field, String msg) {
    
        if (listener != null) {
        
            listener.logDetail(func, section, field, msg);
        }
    }
    
    
    /**
     * Relays all eight validation fields, in order, to logRecord.
     */
    @Override
    public void onValidationError(int flags, String name, int value, String data, String entry, String unit, String separator, int category) {
    
        if (listener != null) {
        
            listener.logRecord(flags, name, value, data, entry, unit, separator, category);
        }
    }
}
