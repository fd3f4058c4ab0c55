/*
 * Holds the settings of a format conversion, such as input and output format, mode, line ending,
 * encoding and path, and forwards each one to a ResettingPair created at construction. Any checked
 * ProtocolException from that object is rethrown as an unchecked ChannelException. Integer-coded
 * settings also have name forms that map case-insensitive strings to the codes and back, and
 * reject unknown values. The class also serves as a ReplicateLogger and relays each event to an
 * optional listener that can be swapped at any time.
 */
package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;

public class DataFormatConfig implements ReplicateLogger {
    /**
     * Codes for the input and output format properties. Only 0, 1 and 6 have names in the name
     * accessors, so any other stored code makes the name getters throw.
     */
    public static final int XML_FORMAT = 0;
    public static final int JSON_FORMAT = 1;
    public static final int HL7_FORMAT = 6;
    /**
     * The TYPE constants repeat the FORMAT values one for one.
     */
    public static final int XML_TYPE = 0;
    public static final int JSON_TYPE = 1;
    public static final int HL7_TYPE = 6;
    /**
     * Codes for the mode property, which is stored in the core as its format. Both getModeName and
     * setModeName name code 6 JSON, not JSON_STYLE.
     */
    public static final int AUTOMATIC = 0;
    public static final int BINARY = 1;
    public static final int BIZ_TALK = 2;
    public static final int SEF = 3;
    public static final int BOTS = 4;
    public static final int ALTOVA = 5;
    public static final int JSON_STYLE = 6;
    /**
     * Codes for the line ending property, in the order the line ending name accessors use.
     */
    public static final int NONE_EOL = 0;
    public static final int CR_EOL = 1;
    public static final int LF_EOL = 2;
    public static final int CRLF_EOL = 3;
    /**
     * Receives every property, stream and lifecycle call made on this object.
     */
    private ResettingPair core = null;
    /**
     * Optional target for relayed events; while it is null, events are dropped.
     */
    private ReplicateLogger eventListener = null;

    /**
     * Creates a config with no listener, so every event that reaches it is discarded.
     */
    public DataFormatConfig() {
        this(null);
    }

    public DataFormatConfig(ReplicateLogger logger) {
        this(logger, null);
    }

    /**
     * The core receives this object as its first argument. Its second argument is obj, or this
     * object again when obj is null.
     */
    public DataFormatConfig(ReplicateLogger logger, Object obj) {
        this.eventListener = logger;
        try {
            this.core = new ResettingPair(this, obj == null ? this : obj);
            // closed is held true while the defaults below are applied: not strict, mode 0
            // (AUTOMATIC) and not compact.
            this.core.closed = true;
            this.core.validateState(false);
            this.core.setStrict(false);
            this.core.setFormat(0);
            this.core.setCompact(false);
        } catch (ProtocolException e) {
        }
        // A ProtocolException from any default is ignored. Defaults applied before the failure
        // stay in place, and the ones after it are skipped. closed is reset to false either way.
        this.core.closed = false;
    }

    /**
     * May be called at any time, also with null, to redirect or stop the events relayed by the on
     * methods.
     */
    public void setEventListener(ReplicateLogger logger) {
        this.eventListener = logger;
    }

    public String getPath() {
        return this.core.getPath();
    }

    /**
     * Like every setter below, this rethrows any ProtocolException from the core wrapped in a
     * ChannelException, so callers handle no checked exception.
     */
    public void setPath(String path) {
        try {
            this.core.setPath(path);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public String getNamespace() {
        return this.core.getNamespace();
    }

    public void setNamespace(String namespace) {
        try {
            this.core.setNamespace(namespace);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public int getInputFormat() {
        return this.core.getInputFormat();
    }

    /**
     * Maps the core's input format code to its name. A code other than 0, 1 or 6, for example 2,
     * raises a ProtocolException that leaves the method as a ChannelException.
     */
    public String getInputFormatName() {
        try {
            int value = getInputFormat();
            switch (value) {
                case 0:
                    return "XML";
                case 1:
                    return "JSON";
                case 6:
                    return "HL7";
                default:
                    throw new ProtocolException("The Enum value '" + value + "' is invalid.");
            }
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public void setInputFormat(int format) {
        try {
            this.core.setInputFormat(format);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    /**
     * Names are compared case-insensitively, so "json" selects code 1. Null or an unknown name
     * fails with a ChannelException. A ChannelException thrown by setInputFormat itself passes
     * through unchanged, because only ProtocolException is caught.
     */
    public void setInputFormatName(String fmtname) {
        try {
            if (fmtname == null) {
                throw new ProtocolException("The Enum string value can't be null.");
            } else if (fmtname.equalsIgnoreCase("XML")) {
                setInputFormat(0);
            } else if (fmtname.equalsIgnoreCase("JSON")) {
                setInputFormat(1);
            } else if (fmtname.equalsIgnoreCase("HL7")) {
                setInputFormat(6);
            } else {
                throw new ProtocolException("The Enum string value '" + fmtname + "' is invalid.");
            }
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public String getEncoding() {
        return this.core.getEncoding();
    }

    public void setLanguage(String language) {
        try {
            this.core.setLanguage(language);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public String getDialect() {
        return this.core.getDialect();
    }

    public void setEncoding(String encoding) {
        try {
            this.core.setEncoding(encoding);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public int getOutputFormat() {
        return this.core.getOutputFormat();
    }

    /**
     * Same mapping as getInputFormatName, applied to the output format code.
     */
    public String getOutputFormatName() {
        try {
            int value = getOutputFormat();
            switch (value) {
                case 0:
                    return "XML";
                case 1:
                    return "JSON";
                case 6:
                    return "HL7";
                default:
                    throw new ProtocolException("The Enum value '" + value + "' is invalid.");
            }
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    /**
     * The code is passed to the core without being checked against the constants here, so any
     * rejection comes from the core.
     */
    public void setOutputFormat(int format) {
        try {
            this.core.setOutputFormat(format);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    /**
     * Same rules as setInputFormatName, so "Xml" gives 0 and "hl7" gives 6.
     */
    public void setOutputFormatName(String fmtname) {
        try {
            if (fmtname == null) {
                throw new ProtocolException("The Enum string value can't be null.");
            } else if (fmtname.equalsIgnoreCase("XML")) {
                setOutputFormat(0);
            } else if (fmtname.equalsIgnoreCase("JSON")) {
                setOutputFormat(1);
            } else if (fmtname.equalsIgnoreCase("HL7")) {
                setOutputFormat(6);
            } else {
                throw new ProtocolException("The Enum string value '" + fmtname + "' is invalid.");
            }
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public boolean isStrict() {
        return this.core.isStrict();
    }

    public void setStrict(boolean strict) {
        try {
            this.core.setStrict(strict);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public String getTitle() {
        return this.core.getTitle();
    }

    public void setDialect(String dialect) {
        try {
            this.core.setDialect(dialect);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public int getIndentSize() {
        return this.core.getIndentSize();
    }

    public int getDepth() {
        return this.core.getDepth();
    }

    public void setDepth(int depth) {
        try {
            this.core.setDepth(depth);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    /**
     * The mode is kept in the core's format property, the same one the constructor sets to 0.
     */
    public int getMode() {
        return this.core.getFormat();
    }

    /**
     * Names follow the mode constants except code 6, which reads as JSON. Codes outside 0 to 6
     * fail with a ChannelException.
     */
    public String getModeName() {
        try {
            int value = getMode();
            switch (value) {
                case 0:
                    return "AUTOMATIC";
                case 1:
                    return "BINARY";
                case 2:
                    return "BIZ_TALK";
                case 3:
                    return "SEF";
                case 4:
                    return "BOTS";
                case 5:
                    return "ALTOVA";
                case 6:
                    return "JSON";
                default:
                    throw new ProtocolException("The Enum value '" + value + "' is invalid.");
            }
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    /**
     * Like setOutputFormat, this passes the code on unchecked.
     */
    public void setMode(int mode) {
        try {
            this.core.setFormat(mode);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    /**
     * Accepts the names getModeName returns, ignoring case, so any name read back can be set
     * again. The string JSON_STYLE is not accepted.
     */
    public void setModeName(String modename) {
        try {
            if (modename == null) {
                throw new ProtocolException("The Enum string value can't be null.");
            } else if (modename.equalsIgnoreCase("AUTOMATIC")) {
                setMode(0);
            } else if (modename.equalsIgnoreCase("BINARY")) {
                setMode(1);
            } else if (modename.equalsIgnoreCase("BIZ_TALK")) {
                setMode(2);
            } else if (modename.equalsIgnoreCase("SEF")) {
                setMode(3);
            } else if (modename.equalsIgnoreCase("BOTS")) {
                setMode(4);
            } else if (modename.equalsIgnoreCase("ALTOVA")) {
                setMode(5);
            } else if (modename.equalsIgnoreCase("JSON")) {
                setMode(6);
            } else {
                throw new ProtocolException("The Enum string value '" + modename + "' is invalid.");
            }
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public int getLineEnding() {
        return this.core.getLineEnding();
    }

    /**
     * Returns NONE, CR, LF or CRLF for codes 0 to 3; any other stored code fails.
     */
    public String getLineEndingName() {
        try {
            int value = getLineEnding();
            switch (value) {
                case 0:
                    return "NONE";
                case 1:
                    return "CR";
                case 2:
                    return "LF";
                case 3:
                    return "CRLF";
                default:
                    throw new ProtocolException("The Enum value '" + value + "' is invalid.");
            }
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    /**
     * The code goes to the core unchecked; setLineEndingName is the checked, name-based route.
     */
    public void setLineEnding(int lineEnding) {
        try {
            this.core.setLineEnding(lineEnding);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    /**
     * Inverse of getLineEndingName, so "crlf" selects 3 and "Lf" selects 2.
     */
    public void setLineEndingName(String lineending) {
        try {
            if (lineending == null) {
                throw new ProtocolException("The Enum string value can't be null.");
            } else if (lineending.equalsIgnoreCase("NONE")) {
                setLineEnding(0);
            } else if (lineending.equalsIgnoreCase("CR")) {
                setLineEnding(1);
            } else if (lineending.equalsIgnoreCase("LF")) {
                setLineEnding(2);
            } else if (lineending.equalsIgnoreCase("CRLF")) {
                setLineEnding(3);
            } else {
                throw new ProtocolException("The Enum string value '" + lineending + "' is invalid.");
            }
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public boolean isCompact() {
        return this.core.isCompact();
    }

    public void setCompact(boolean compact) {
        try {
            this.core.setCompact(compact);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public void setTitle(String title) {
        try {
            this.core.setTitle(title);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    /**
     * Returns whatever the core's applyConfigProperty yields for the key, with the same exception
     * wrapping as the setters.
     */
    public String lookupValue(String key) {
        try {
            return this.core.applyConfigProperty(key);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public String getLastMessage() {
        try {
            return this.core.getLastMessage();
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public void setHeader(String header) {
        try {
            this.core.setHeader(header);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public String getMessage() {
        try {
            return this.core.getMessage();
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public void setFooter(String footer) {
        try {
            this.core.setFooter(footer);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public void setPrefix(String prefix) {
        try {
            this.core.setPrefix(prefix);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    /**
     * Hands the stream to the core's setInputStream. setSourceStream below uses a separate core
     * method.
     */
    public void setInputStream(InputStream inputStream) {
        try {
            this.core.setInputStream(inputStream);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public void reset() {
        try {
            this.core.reset();
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public void setSuffix(String suffix) {
        try {
            this.core.setSuffix(suffix);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public void setSourceStream(InputStream inputStream) {
        try {
            this.core.setSourceStream(inputStream);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public void setOutputStream(OutputStream outputStream) {
        try {
            this.core.setOutputStream(outputStream);
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    public void flush() {
        try {
            this.core.flush();
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    /**
     * Unlike the other members, this checks core for null before use. It then delegates to the
     * core's toggleClosed.
     */
    public void close() {
        try {
            if (this.core != null) {
                this.core.toggleClosed();
            }
        } catch (ProtocolException e) {
            throw new ChannelException(e);
        }
    }

    /**
     * Each on method below forwards its arguments unchanged to eventListener when one is set, and
     * otherwise drops the event.
     */
    @Override
    public void onStartElement(String tag, String name, int index, String value) {
        if (this.eventListener != null) {
            this.eventListener.onStartElement(tag, name, index, value);
        }
    }

    @Override
    public void onStartGroup(String tag, String name, String value) {
        if (this.eventListener != null) {
            this.eventListener.onStartGroup(tag, name, value);
        }
    }

    @Override
    public void onFinish() {
        if (this.eventListener != null) {
            this.eventListener.onFinish();
        }
    }

    @Override
    public void onEndElement(String tag, String name, int index, String value) {
        if (this.eventListener != null) {
            this.eventListener.onEndElement(tag, name, index, value);
        }
    }

    /**
     * The listener field is read on each call, so a listener set later receives only later events.
     */
    @Override
    public void onError(int code, String message) {
        if (this.eventListener != null) {
            this.eventListener.onError(code, message);
        }
    }

    @Override
    public void onWarning(String code, String message) {
        if (this.eventListener != null) {
            this.eventListener.onWarning(code, message);
        }
    }

    @Override
    public void onStartInterchange(String tag, String name, String version, String value) {
        if (this.eventListener != null) {
            this.eventListener.onStartInterchange(tag, name, version, value);
        }
    }

    @Override
    public void onEndGroup(String tag, String name, String value) {
        if (this.eventListener != null) {
            this.eventListener.onEndGroup(tag, name, value);
        }
    }

    @Override
    public void onSegment(String tag, String name, String value) {
        if (this.eventListener != null) {
            this.eventListener.onSegment(tag, name, value);
        }
    }

    @Override
    public void onLog(String message) {
        if (this.eventListener != null) {
            this.eventListener.onLog(message);
        }
    }

    @Override
    public void onEndInterchange(String tag, String name, String version, String value) {
        if (this.eventListener != null) {
            this.eventListener.onEndInterchange(tag, name, version, value);
        }
    }

    /**
     * All eight arguments are passed through in the same order.
     */
    @Override
    public void onValidationError(int code, String message, int line, String segment, String element, String component, String value, int position) {
        if (this.eventListener != null) {
            this.eventListener.onValidationError(code, message, line, segment, element, component, value, position);
        }
    }
}
