/*
 * Exposes the settings of a DocumentEngine as plain getters and setters, and relays the
 * ReplicateLogger callbacks it receives to an optional AuditSink. Every call delegates to the
 * single engine built in the constructor, which gets this object as its first argument and the
 * owner (or this object when owner is null) as its second. Setters and the name-based accessors
 * turn the engine's ProtocolException into ChannelException, which must be unchecked because no
 * method here declares it. Each callback passes its arguments unchanged to one AuditSink method
 * and does nothing while no listener is set.
 */
package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The int constants mirror the codes the engine stores; the *Name accessors translate between
 * these codes and their upper-case names.
 */
public class DocumentOptions implements ReplicateLogger {
    /**
     * Format codes are not contiguous: VDA is 5, so getFormatName treats codes 2 to 4 as invalid.
     */
    public static final int FORMAT_XML = 0;

    public static final int FORMAT_JSON = 1;

    public static final int FORMAT_VDA = 5;

    /**
     * Encoding type codes reuse the format code values and map to the same three names.
     */
    public static final int TYPE_XML = 0;

    public static final int TYPE_JSON = 1;

    public static final int TYPE_VDA = 5;

    /**
     * Encoding mode codes run from 0 to 6 without gaps; getEncodingModeName and
     * setEncodingModeName cover exactly these seven.
     */
    public static final int ENCODING_AUTOMATIC = 0;

    public static final int ENCODING_BINARY = 1;

    public static final int ENCODING_BIZ_TALK = 2;

    public static final int ENCODING_SEF = 3;

    public static final int ENCODING_BOTS = 4;

    public static final int ENCODING_ALTOVA = 5;

    public static final int ENCODING_JSON = 6;

    /**
     * Line ending codes 0 to 3, named NONE, CR, LF and CRLF by the name accessors.
     */
    public static final int LINE_NONE = 0;

    public static final int LINE_CR = 1;

    public static final int LINE_LF = 2;

    public static final int LINE_CRLF = 3;

    /**
     * Holds the engine all options are delegated to
     */
    private DocumentEngine engine = null;

    /**
     * Receiver of forwarded callbacks; while null, every callback is dropped. It can be replaced
     * at any time through setListener.
     */
    private AuditSink listener = null;

    /**
     * Creates options with no listener and with this object as the engine's owner.
     */
    public DocumentOptions() {
        this(null);
    }

    public DocumentOptions(AuditSink listener) {
        this(listener, null);
    }

    /**
     * Builds the engine and applies its defaults: validation off, encoding mode 0 (AUTOMATIC) and
     * strict mode off.
     */
    public DocumentOptions(AuditSink listener, Object owner) {
        this.listener = listener;

        try {
            // With a null owner, this object is passed as the owner as well.
            engine = new DocumentEngine(this, (owner == null) ? this : owner);

            // The engine's closed flag is held true while the defaults are applied. It is set back
            // to false after the try block, whether or not a default call threw.
            engine.closed = true;

            engine.validateState(false);
            engine.setValidating(false);
            engine.setEncodingMode(0);
            engine.setStrict(false);

        } catch (ProtocolException ct) {
        }

        engine.closed = false;
    }

    /**
     * Later callbacks go to the new sink; passing null silences them.
     */
    public void setListener(AuditSink listener) {
        this.listener = listener;
    }

    public String getSchemaPath() {
        return engine.getSchemaPath();
    }

    public void setSchemaPath(String aSchemaPath) {
        try {
            engine.setSchemaPath(aSchemaPath);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public String getDtdPath() {
        return engine.getDtdPath();
    }

    public void setDtdPath(String aDtdPath) {
        try {
            engine.setDtdPath(aDtdPath);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public int getFormat() {
        return engine.getFormat();
    }

    /**
     * Maps the engine's format code to its name, e.g. 1 gives "JSON". A code with no constant,
     * such as 3, throws ChannelException wrapping a ProtocolException.
     */
    public String getFormatName() {
        try {
            int value = getFormat();
            switch (value) {
                case FORMAT_XML:
                    return "XML";

                case FORMAT_JSON:
                    return "JSON";

                case FORMAT_VDA:
                    return "VDA";

                default:
                    throw new ProtocolException("The Enum value '" + value + "' is invalid.");
            }
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public void setFormat(int aFormat) {
        try {
            engine.setFormat(aFormat);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    /**
     * Case-insensitive inverse of getFormatName: "json" or "Json" calls setFormat(1). Null or an
     * unknown name throws ChannelException before the engine is touched.
     */
    public void setFormatName(String enumName) {
        try {
            if (enumName == null) {
                throw new ProtocolException("The Enum string value can't be null.");
            } else if (enumName.equalsIgnoreCase("XML")) {
                setFormat(FORMAT_XML);
            } else if (enumName.equalsIgnoreCase("JSON")) {
                setFormat(FORMAT_JSON);
            } else if (enumName.equalsIgnoreCase("VDA")) {
                setFormat(FORMAT_VDA);
            } else {
                throw new ProtocolException("The Enum string value '" + enumName + "' is invalid.");
            }
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public String getCharset() {
        return engine.getCharset();
    }

    public void setCharset(String aCharset) {
        try {
            engine.setCharset(aCharset);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public String getTemplate() {
        return engine.getTemplate();
    }

    public void setTemplate(String aTemplate) {
        try {
            engine.setTemplate(aTemplate);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public int getEncodingType() {
        return engine.getEncodingType();
    }

    /**
     * Same mapping as getFormatName, applied to the encoding type code.
     */
    public String getEncodingTypeName() {
        try {
            int value = getEncodingType();
            switch (value) {
                case TYPE_XML:
                    return "XML";

                case TYPE_JSON:
                    return "JSON";

                case TYPE_VDA:
                    return "VDA";

                default:
                    throw new ProtocolException("The Enum value '" + value + "' is invalid.");
            }
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public void setEncodingType(int aEncodingType) {
        try {
            engine.setEncodingType(aEncodingType);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    /**
     * Case-insensitive. Null or any name other than XML, JSON or VDA throws ChannelException
     * without changing the engine.
     */
    public void setEncodingTypeName(String enumName) {
        try {
            if (enumName == null) {
                throw new ProtocolException("The Enum string value can't be null.");
            } else if (enumName.equalsIgnoreCase("XML")) {
                setEncodingType(TYPE_XML);
            } else if (enumName.equalsIgnoreCase("JSON")) {
                setEncodingType(TYPE_JSON);
            } else if (enumName.equalsIgnoreCase("VDA")) {
                setEncodingType(TYPE_VDA);
            } else {
                throw new ProtocolException("The Enum string value '" + enumName + "' is invalid.");
            }
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public boolean isValidating() {
        return engine.isValidating();
    }

    public void setValidating(boolean aValidating) {
        try {
            engine.setValidating(aValidating);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public String getRootElement() {
        return engine.getRootElement();
    }

    public void setRootElement(String aRootElement) {
        try {
            engine.setRootElement(aRootElement);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    /**
     * Only a getter is offered for line width, while column width has both a getter and a setter.
     */
    public int getLineWidth() {
        return engine.getLineWidth();
    }

    public int getColumnWidth() {
        return engine.getColumnWidth();
    }

    public void setColumnWidth(int aColumnWidth) {
        try {
            engine.setColumnWidth(aColumnWidth);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public int getEncodingMode() {
        return engine.getEncodingMode();
    }

    /**
     * E.g. code 2 gives "BIZ_TALK"; codes outside 0 to 6 throw ChannelException.
     */
    public String getEncodingModeName() {
        try {
            int value = getEncodingMode();
            switch (value) {
                case ENCODING_AUTOMATIC:
                    return "AUTOMATIC";

                case ENCODING_BINARY:
                    return "BINARY";

                case ENCODING_BIZ_TALK:
                    return "BIZ_TALK";

                case ENCODING_SEF:
                    return "SEF";

                case ENCODING_BOTS:
                    return "BOTS";

                case ENCODING_ALTOVA:
                    return "ALTOVA";

                case ENCODING_JSON:
                    return "JSON";

                default:
                    throw new ProtocolException("The Enum value '" + value + "' is invalid.");
            }
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public void setEncodingMode(int aEncodingMode) {
        try {
            engine.setEncodingMode(aEncodingMode);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    /**
     * Accepts the seven mode names in any case, with the underscore in BIZ_TALK required, and
     * passes the matching code to setEncodingMode.
     */
    public void setEncodingModeName(String enumName) {
        try {
            if (enumName == null) {
                throw new ProtocolException("The Enum string value can't be null.");
            } else if (enumName.equalsIgnoreCase("AUTOMATIC")) {
                setEncodingMode(ENCODING_AUTOMATIC);
            } else if (enumName.equalsIgnoreCase("BINARY")) {
                setEncodingMode(ENCODING_BINARY);
            } else if (enumName.equalsIgnoreCase("BIZ_TALK")) {
                setEncodingMode(ENCODING_BIZ_TALK);
            } else if (enumName.equalsIgnoreCase("SEF")) {
                setEncodingMode(ENCODING_SEF);
            } else if (enumName.equalsIgnoreCase("BOTS")) {
                setEncodingMode(ENCODING_BOTS);
            } else if (enumName.equalsIgnoreCase("ALTOVA")) {
                setEncodingMode(ENCODING_ALTOVA);
            } else if (enumName.equalsIgnoreCase("JSON")) {
                setEncodingMode(ENCODING_JSON);
            } else {
                throw new ProtocolException("The Enum string value '" + enumName + "' is invalid.");
            }
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public int getLineEnding() {
        return engine.getLineEnding();
    }

    /**
     * E.g. code 3 gives "CRLF"; any code outside 0 to 3 throws ChannelException.
     */
    public String getLineEndingName() {
        try {
            int value = getLineEnding();
            switch (value) {
                case LINE_NONE:
                    return "NONE";

                case LINE_CR:
                    return "CR";

                case LINE_LF:
                    return "LF";

                case LINE_CRLF:
                    return "CRLF";

                default:
                    throw new ProtocolException("The Enum value '" + value + "' is invalid.");
            }
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public void setLineEnding(int aLineEnding) {
        try {
            engine.setLineEnding(aLineEnding);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    /**
     * Case-insensitive inverse of getLineEndingName; null or an unknown name throws
     * ChannelException.
     */
    public void setLineEndingName(String enumName) {
        try {
            if (enumName == null) {
                throw new ProtocolException("The Enum string value can't be null.");
            } else if (enumName.equalsIgnoreCase("NONE")) {
                setLineEnding(LINE_NONE);
            } else if (enumName.equalsIgnoreCase("CR")) {
                setLineEnding(LINE_CR);
            } else if (enumName.equalsIgnoreCase("LF")) {
                setLineEnding(LINE_LF);
            } else if (enumName.equalsIgnoreCase("CRLF")) {
                setLineEnding(LINE_CRLF);
            } else {
                throw new ProtocolException("The Enum string value '" + enumName + "' is invalid.");
            }
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public boolean isStrict() {
        return engine.isStrict();
    }

    public void setStrict(boolean aStrict) {
        try {
            engine.setStrict(aStrict);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public void setNamespace(String aNamespace) {
        try {
            engine.setNamespace(aNamespace);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    /**
     * Passes the value through the engine's applyConfigProperty and returns its result, with
     * failures wrapped as ChannelException.
     */
    public String resolveValue(String aValue) {
        try {
            return engine.applyConfigProperty(aValue);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    /**
     * Unlike the other getters, the engine's header and footer reads can throw ProtocolException,
     * which is wrapped the same way as in the setters.
     */
    public String getHeader() {
        try {
            return engine.getHeader();
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public void setHeader(String header) {
        try {
            engine.setHeader(header);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public String getFooter() {
        try {
            return engine.getFooter();
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public void setFooter(String footer) {
        try {
            engine.setFooter(footer);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public void setSeparator(String separator) {
        try {
            engine.setSeparator(separator);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public void setTerminator(String terminator) {
        try {
            engine.setTerminator(terminator);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public void setInputStream(InputStream inputstream) {
        try {
            engine.setInputStream(inputstream);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public void clear() {
        try {
            engine.clear();
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public void setSourceStream(InputStream stream) {
        try {
            engine.setSourceStream(stream);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public void setOutputStream(OutputStream stream) {
        try {
            engine.setOutputStream(stream);
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    public void flush() {
        try {
            engine.flush();
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    /**
     * Only reaches the engine when the field holds one; what toggling the closed state does is
     * decided by DocumentEngine.
     */
    public void close() {
        try {
            if (engine != null) engine.toggleClosed();
        } catch (ProtocolException ct) {
            throw new ChannelException(ct);
        }
    }

    /**
     * Each callback forwards to a differently named AuditSink method: start and end element go to
     * addEntry and updateRow, start and end group to insertValue and updateValue, and start and
     * end interchange to insertRow and updateEntry.
     */
    @Override
    public void onStartElement(String arg1, String arg2, int arg3, String arg4) {
        if (listener != null) {
            listener.addEntry(arg1, arg2, arg3, arg4);
        }
    }

    @Override
    public void onStartGroup(String arg1, String arg2, String arg3) {
        if (listener != null) {
            listener.insertValue(arg1, arg2, arg3);
        }
    }

    /**
     * Finish maps to commit on the sink.
     */
    @Override
    public void onFinish() {
        if (listener != null) {
            listener.commit();
        }
    }

    @Override
    public void onEndElement(String arg1, String arg2, int arg3, String arg4) {
        if (listener != null) {
            listener.updateRow(arg1, arg2, arg3, arg4);
        }
    }

    /**
     * Errors, warnings, segments and log text go to setOption, setAttribute, deleteValue and
     * openTable respectively, with arguments unchanged.
     */
    @Override
    public void onError(int arg1, String arg2) {
        if (listener != null) {
            listener.setOption(arg1, arg2);
        }
    }

    @Override
    public void onWarning(String arg1, String arg2) {
        if (listener != null) {
            listener.setAttribute(arg1, arg2);
        }
    }

    @Override
    public void onStartInterchange(String arg1, String arg2, String arg3, String arg4) {
        if (listener != null) {
            listener.insertRow(arg1, arg2, arg3, arg4);
        }
    }

    @Override
    public void onEndGroup(String arg1, String arg2, String arg3) {
        if (listener != null) {
            listener.updateValue(arg1, arg2, arg3);
        }
    }

    @Override
    public void onSegment(String arg1, String arg2, String arg3) {
        if (listener != null) {
            listener.deleteValue(arg1, arg2, arg3);
        }
    }

    @Override
    public void onLog(String arg1) {
        if (listener != null) {
            listener.openTable(arg1);
        }
    }

    @Override
    public void onEndInterchange(String arg1, String arg2, String arg3, String arg4) {
        if (listener != null) {
            listener.updateEntry(arg1, arg2, arg3, arg4);
        }
    }

    /**
     * All eight validation error arguments are passed, in order, to openConnection.
     */
    @Override
    public void onValidationError(int arg1, String arg2, int arg3, String arg4, String arg5, String arg6, String arg7, int arg8) {
        if (listener != null) {
            listener.openConnection(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
        }
    }
}
