/*
 * Holds one MIME part: its header fields (content type, disposition, transfer encoding, content
 * id) and its content, which can come from a file path, a byte array, an input stream, or an
 * owning MimeEncoder that hands it over on first read through materialize. Content-Type and
 * Content-Disposition values are split at the first ';'. Their parameters are parsed into fields
 * such as name, filename, boundary and charset, and any others are kept as a joined string.
 * buildHeaders later reassembles all of this into NamedValue headers. Choosing a file or data
 * clears the old type and encoding, and the extension table guesses new ones from the file name. A
 * second group of fields (body, description, subject, comment, and a list of NamedValue2 parts
 * addressed through partIndex) is changed through setters that mark the part as modified.
 */
package JalraTor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a MIME (Multipurpose Internet Mail Extensions) part, which can be used in an e-mail message.
 * This provides methods for creating and accessing content, stored in a variety of ways.
 */
public class MimePart extends ElementBase {
    /**
     * Transfer-encoding names, indexed by encodingIndex: 1 is quoted-printable, 2 is base64 and 5
     * is uuencode. setEncoding also maps x-uuencode and x-uue to 5.
     */
    private static final String[] ENCODINGS = {"7bit", "quoted-printable", "base64", "8bit", "binary", "uuencode"};
    /**
     * Characters that cleanFileName replaces with '_', in addition to the control characters 0 to
     * 31.
     */
    private static final char[] ILLEGAL_FILE_CHARS = {'\\', '/', '"', ':', '?', '*', '<', '>', '|'};
    /**
     * Maps a lower-case file extension to a two-element array of content type and transfer
     * encoding. It is filled once in the static block and read by applyFileName and
     * lookupMimeType.
     */
    private static final Hashtable MIME_TYPES = new Hashtable();
    /**
     * Header list as NamedValue entries; getHeaders rebuilds it from the fields whenever it is
     * empty.
     */
    protected Vector headers = new Vector();
    protected Vector extraHeaders = new Vector();
    /**
     * Base type without parameters; an empty string means no type is set, which lets setData and
     * applyFileName guess one.
     */
    protected String contentType = "";
    /**
     * Content-Type parameters other than name and boundary, joined with "; " in input order.
     */
    protected String contentTypeParams = "";
    protected String contentId = "";
    protected String contentDisposition = "";
    protected String dispositionParams = "";
    /**
     * Transfer-encoding text as given; an empty string means none is chosen, and both setData and
     * setFile test for that.
     */
    protected String encoding = "";
    protected String fileName = "";
    protected String name = "";
    protected String filePath = "";
    protected String boundary = "";
    /**
     * Taken from a charset parameter of Content-Type or from the owner's default; when it is
     * empty, getTextContent may detect a charset from the bytes instead.
     */
    protected String charset = "";
    protected InputStream inputStream = null;
    protected OutputStream outputStream = null;
    /**
     * Content bytes; setData replaces null with EMPTY_BYTES, and setFile resets the array when
     * switching to a file.
     */
    public byte[] data = EMPTY_BYTES;
    public int encodingIndex = -1;
    /**
     * While false and an owner is set, getBytes and getFile first pull the content from the owner
     * through materialize; once true, materialize returns at once.
     */
    protected boolean dataStale = true;
    /**
     * Encoder that supplies the default charset and the quoting and sanitizing flags, and that
     * transfers deferred content; materialize sets it to null after the transfer.
     */
    private MimeEncoder owner = null;
    /**
     * Position of the part within the owner's data; materialize sets startOffset to 0 and
     * dataLength to the transferred length, and getSize falls back to dataLength.
     */
    public long startOffset = -1L;
    public long dataLength = -1L;
    public long endOffset = -1L;
    public long sizeHint = -1L;
    /**
     * Set by the setters of the second field group; together with an empty charset it makes
     * getTextContent detect a charset from the content.
     */
    private boolean modified = false;
    /** Contains the mime text as a raw byte array */
    private byte[] body = EMPTY_BYTES;
    /** Optional part description */
    private String description = "";

    private String contentLocation = null;

    /**
     * finalized flag of this part
     */
    private boolean finalized = false;

    // multipart information: the current part index, the headers,
    // and the name/value parts in the order they were added
    private int partIndex;
    private String subject;
    private String comment;
    /**
     * NamedValue2 entries in the order they were added; partIndex selects the entry that the
     * current-name and current-value accessors work on.
     */
    protected Vector parts = new Vector();

    static {
        // Keys are stored lower-case. applyFileName lower-cases its key before the lookup, but
        // lookupMimeType uses the extension exactly as given.
        MapUtil.put(MIME_TYPES, "avi", new String[]{"video/avi", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "bmp", new String[]{"image/bmp", ENCODINGS[1]});
        MapUtil.put(MIME_TYPES, "com", new String[]{"application/octet-stream", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "css", new String[]{"text/css", ENCODINGS[1]});
        MapUtil.put(MIME_TYPES, "doc", new String[]{"application/msword", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "exe", new String[]{"application/octet-stream", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "gif", new String[]{"image/gif", ENCODINGS[1]});
        MapUtil.put(MIME_TYPES, "gz", new String[]{"application/gzip", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "htm", new String[]{"text/html", ENCODINGS[1]});
        MapUtil.put(MIME_TYPES, "html", new String[]{"text/html", ENCODINGS[1]});
        MapUtil.put(MIME_TYPES, "jpg", new String[]{"image/jpeg", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "jpeg", new String[]{"image/jpeg", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "mid", new String[]{"audio/midi", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "midi", new String[]{"audio/midi", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "mjpg", new String[]{"video/x-motion-jpeg", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "mov", new String[]{"video/quicktime", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "mp2", new String[]{"audio/mpeg", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "mp3", new String[]{"audio/mpeg", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "mpeg", new String[]{"video/mpeg", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "mpg", new String[]{"video/mpeg", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "pdf", new String[]{"application/pdf", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "png", new String[]{"image/png", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "ppt", new String[]{"application/mspowerpoint", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "sgm", new String[]{"text/sgml", ENCODINGS[1]});
        MapUtil.put(MIME_TYPES, "sgml", new String[]{"text/sgml", ENCODINGS[1]});
        MapUtil.put(MIME_TYPES, "swf", new String[]{"application/x-shockwave-flash", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "tar", new String[]{"application/x-tar", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "tif", new String[]{"image/tiff", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "tiff", new String[]{"image/tiff", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "txt", new String[]{"text/plain", ENCODINGS[1]});
        MapUtil.put(MIME_TYPES, "wav", new String[]{"audio/wav", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "wma", new String[]{"audio/x-ms-wma", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "wmv", new String[]{"video/x-ms-wmv", ENCODINGS[2]});
        MapUtil.put(MIME_TYPES, "xml", new String[]{"text/xml", ENCODINGS[1]});
        MapUtil.put(MIME_TYPES, "zip", new String[]{"application/x-compressed", ENCODINGS[2]});
    }

    /**
     * Because the new part has no type or encoding yet, setFile derives the name, disposition,
     * type and base64 encoding from the file name.
     */
    public MimePart(String filePath) {
        setFile(filePath);
    }

    public MimePart(InputStream inputStream) {
        setInputStreamAndType(inputStream);
    }

    /**
     * An empty encoding string is skipped, so setInputStreamAndType then falls back to base64.
     */
    public MimePart(InputStream inputStream, String encoding) {
        if (encoding.length() > 0) {
            setEncoding(encoding);
        }

        setInputStreamAndType(inputStream);
    }

    public MimePart(byte[] data) {
        this("", -1, data);
    }

    public MimePart(String name, byte[] data) {
        this(name, -1, data);
    }

    /**
     * The name argument is parsed as raw header text, and its Content-Type can replace the
     * text/plain default. Since a content type is then always set, setData does not guess one. A
     * negative encoding keeps whatever the headers set.
     */
    public MimePart(String name, int encoding, byte[] data) {
        setContentType("text/plain");
        parseHeaders(name);
        if (encoding >= 0) {
            setEncodingIndex(encoding);
        }
        setData(data);
    }

    public MimePart() {
        this(true, null);
    }

    /**
     * With an owner, modified starts as the owner's auto-Japanese-charset flag and charset starts
     * as the owner's default charset.
     */
    public MimePart(boolean dataStale, MimeEncoder owner) {
        this.dataStale = dataStale;
        this.owner = owner;
        if (owner != null) {
            setModified(owner.isAutoJapaneseCharset());
            charset = owner.getDefaultCharset();
        }
    }

    public Vector getOtherHeaders() {
        return extraHeaders;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public String getBoundary() {
        return boundary;
    }

    /**
     * Null becomes the empty string, which buildContentTypeParams reads as "no boundary".
     */
    public void setBoundary(String boundary) {
        this.boundary = boundary != null ? boundary : "";
    }

    /**
     * Splits only at a ';' past index 0: "attachment; x=1" stores "attachment" and passes " x=1"
     * to setDispositionParams. Without a ';' the earlier parameters stay as they were.
     */
    public void setContentDisposition(String contentDisposition) {
        int colonIndex = contentDisposition.indexOf(";");

        if (colonIndex > 0) {
            this.contentDisposition = contentDisposition.substring(0, colonIndex);
            setDispositionParams(contentDisposition.substring(colonIndex + 1));
        } else {
            this.contentDisposition = contentDisposition;
        }
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    /**
     * Rebuilds dispositionParams from scratch. filename is word-decoded and optionally sanitized
     * into fileName, and name is word-decoded into name. All other parameters are re-joined with
     * "; " in their original order.
     */
    public void setDispositionParams(String params) {
        dispositionParams = "";
        Vector vtNVs = HeaderParameter.parseAll(params);

        for (int i = 0; i < vtNVs.size(); i++) {
            HeaderParameter hmp = (HeaderParameter) vtNVs.elementAt(i);

            if (hmp.hasName("filename")) {
                fileName = MimeCharsetCodec.decodeWords(hmp.getValue());
                fileName = sanitizeIfEnabled(fileName);
            } else if (hmp.hasName("name")) {
                name = MimeCharsetCodec.decodeWords(hmp.getValue());
            } else {
                if (dispositionParams.length() > 0) {
                    dispositionParams += "; ";
                }

                dispositionParams += hmp.toString();
            }
        }
    }

    /**
     * Sanitizes only when an owner exists and that owner asks for it.
     */
    private String sanitizeIfEnabled(String fileName) {
        if (owner != null && owner.isSanitizeFilename()) {
            return cleanFileName(fileName);
        }
        return fileName;
    }

    /**
     * Replaces each control character and each ILLEGAL_FILE_CHARS member with '_' and keeps the
     * length, so "a:b?.txt" becomes "a_b_.txt".
     */
    public static String cleanFileName(String name) {
        StringBuffer buffer = new StringBuffer(name);

        for (int index = 0; index < buffer.length(); index++) {
            char ch = buffer.charAt(index);
            boolean illegal = false;

            if (ch >= 0 && ch <= 31) {
                illegal = true;
            }

            if (!illegal) {
                for (int i = 0; i < ILLEGAL_FILE_CHARS.length; i++) {
                    if (ILLEGAL_FILE_CHARS[i] == ch) {
                        illegal = true;
                        break;
                    }
                }
            }
            if (illegal) {
                buffer.setCharAt(index, '_');
            }
        }

        return buffer.toString();
    }

    /**
     * Returns only the parameter list, not the disposition value itself; buildHeaders joins the
     * two.
     */
    public String getDispositionHeader() {
        return buildDispositionParams();
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    /**
     * A ';' at index 0 is not treated as a separator, so the whole string becomes the type;
     * otherwise the text after the first ';' is parsed as parameters.
     */
    public void setContentType(String contentType) {
        int colonIndex = contentType.indexOf(";");

        if (colonIndex > 0) {
            this.contentType = contentType.substring(0, colonIndex);
            setContentTypeParams(contentType.substring(colonIndex + 1));
        } else {
            this.contentType = contentType;
        }
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentTypeHeader() {
        return buildContentTypeParams();
    }

    /**
     * Clears contentTypeParams and charset, but not name or boundary, before parsing. name and
     * boundary (with CRLF removed) go to their fields. Every other parameter, charset included,
     * stays in contentTypeParams, and a charset value is also copied out.
     */
    public void setContentTypeParams(String contentTypeParams) {
        this.contentTypeParams = "";
        charset = "";
        Vector vtNVs = HeaderParameter.parseAll(contentTypeParams);

        for (int i = 0; i < vtNVs.size(); i++) {
            HeaderParameter hmp = (HeaderParameter) vtNVs.elementAt(i);

            if (hmp.hasName("name")) {
                name = MimeCharsetCodec.decodeWords(hmp.getValue());
            } else if (hmp.hasName("boundary")) {
                boundary = hmp.getValue();

                if (boundary.contains("\r\n")) {
                    boundary = boundary.replace("\r\n", "");
                }
            } else {
                if (this.contentTypeParams.length() > 0) {
                    this.contentTypeParams += "; ";
                }

                this.contentTypeParams += hmp.toString();

                if (hmp.hasName("charset")) {
                    charset = hmp.getValue();
                }
            }
        }
    }

    /**
     * An index outside ENCODINGS keeps the number but sets the encoding text to empty.
     */
    public void setEncodingIndex(int encodingIndex) {
        this.encodingIndex = encodingIndex;
        encoding = encodingIndex >= 0 && encodingIndex < ENCODINGS.length ? ENCODINGS[encodingIndex] : "";
    }

    public int getEncodingIndex() {
        return encodingIndex;
    }

    /**
     * Trims, drops one trailing ';', then matches without regard to case, so " Base64; " stores
     * "Base64" with index 2. x-uuencode and x-uue give index 5 but keep their own text, and an
     * unknown value keeps its text with index -1.
     */
    public void setEncoding(String encoding) {
        String value = encoding.trim();

        if (value.endsWith(";")) {
            value = value.substring(0, value.length() - 1).trim();
        }

        this.encoding = value;
        this.encodingIndex = -1;

        if (ByteUtil.equalsIgnoreCase("x-uuencode", value) || ByteUtil.equalsIgnoreCase("x-uue", value)) {
            this.encodingIndex = 5;
        } else {
            for (int i = 0; i < ENCODINGS.length; i++) {
                if (ByteUtil.equalsIgnoreCase(ENCODINGS[i], value)) {
                    encodingIndex = i;
                    break;
                }
            }
        }
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Every leading and trailing double quote is stripped, so "\"x.edi\"" is stored as x.edi.
     */
    public void setFileName(String fileName) {
        int start = 0;
        int end = fileName.length();

        while (start < end && fileName.charAt(start) == '"') {
            start++;
        }
        while (end > start && fileName.charAt(end - 1) == '"') {
            end--;
        }
        // applyFileName also guesses a content type when none is set, and it clears
        // dispositionParams.
        applyFileName(fileName.substring(start, end));
    }

    public String getFileName() {
        return fileName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Defaults to parsing the Content-* headers into the fields.
     */
    public void setHeaders(Vector headers) {
        setHeaders(headers, true);
    }

    public void setHeaders(Vector headers, boolean parse) {
        setHeaders(headers, parse, false);
    }

    /**
     * Clears both header lists, then applies Content-Type, Content-ID, Content-Disposition and
     * Content-Transfer-Encoding to the fields only when parse is true. Each header, parsed or not,
     * is appended to headers in input order.
     */
    public void setHeaders(Vector headers, boolean parse, boolean trust) {
        extraHeaders.clear();
        this.headers.clear();

        for (int i = 0; i < headers.size(); i++) {
            NamedValue nvHeader = (NamedValue) headers.elementAt(i);
            boolean primaryHeader = true;

            if (nvHeader.isNamed("Content-Type")) {
                if (parse) {
                    setContentType(nvHeader.getText());
                }
            } else if (nvHeader.isNamed("Content-ID")) {
                if (parse) {
                    setContentId(nvHeader.getText());
                }
            } else if (nvHeader.isNamed("Content-Disposition")) {
                if (parse) {
                    setContentDisposition(nvHeader.getText());
                }
            } else if (nvHeader.isNamed("Content-Transfer-Encoding")) {
                if (parse) {
                    setEncoding(nvHeader.getText());
                }
            } else if (!nvHeader.isNamed("MIME-Version") || trust) {
                primaryHeader = true;
            }

            if (primaryHeader) {
                this.headers.add(nvHeader);
            } else {
                extraHeaders.addElement(nvHeader);
            }
        }
    }

    /**
     * Builds the list from the fields only while it is empty. After that the same live Vector is
     * returned, so later field changes do not appear until the list is cleared.
     */
    public Vector getHeaders() {
        if (headers.size() == 0) {
            buildHeaders();
        }

        return headers;
    }

    /**
     * Splits raw header text into NamedValue entries and applies them with parsing on.
     */
    public void parseHeaders(String headers) {
        Vector vtHeaders = new Vector();
        HeaderParser.parseText(vtHeaders, headers);
        setHeaders(vtHeaders);
    }

    public String getHeadersAsString() {
        return HeaderParser.serialize(getHeaders());
    }

    public void setFile(String filePath) {
        setFile(filePath, false);
    }

    /**
     * A null path only clears filePath. Moving away from in-memory data drops the data, type and
     * encoding. Then, if filenameOnly is set or nothing is set, the last path segment supplies
     * base64, the name, an "attachment" disposition and the file name, so "/tmp/r.pdf" ends up as
     * application/pdf with base64.
     */
    public void setFile(String filePath, boolean filenameOnly) {
        if (filePath == null) {
            this.filePath = "";
            return;
        }
        this.filePath = filePath;

        if (data.length != 0) {
            data = EMPTY_BYTES;
            encoding = "";
            contentType = "";
        }

        if (filenameOnly || (encoding.length() == 0 && contentType.length() == 0)) {
            String fileName = (new File(filePath)).getName();
            setEncodingIndex(2);
            setName(fileName);
            setContentDisposition("attachment");
            applyFileName(fileName);
        }
    }

    /**
     * Runs materialize with sticky set before returning the path.
     */
    public String getFile() {
        materialize(true);
        return filePath;
    }

    /**
     * Leaving file mode clears the path, name, disposition, file name, type and encoding, so the
     * guess below runs on the new bytes.
     */
    public void setData(byte[] data) {
        this.data = data != null ? data : EMPTY_BYTES;

        if (filePath.length() != 0) {
            filePath = "";
            setName("");
            setContentDisposition("");
            setFileName("");
            encoding = "";
            contentType = "";
        }

        // The guess runs only when neither type nor encoding is set. Scanning from the end, a
        // control byte other than CR, LF or tab gives application/octet-stream with base64.
        // Otherwise the type is text/plain, with quoted-printable if some byte is above '~'
        // (negative bytes cast to chars near 0xFFFF count as such), or base64 if not. For example,
        // {0x48, 0xC3} gives text/plain with quoted-printable.
        if (encoding.length() == 0 && contentType.length() == 0) {
            boolean utf8 = false;
            boolean binary = false;

            for (int i = this.data.length - 1; i >= 0; i--) {
                char value = (char) this.data[i];

                if (value < ' ' && value != '\r' && value != '\n' && value != '\t') {
                    utf8 = false;
                    binary = true;
                    break;
                }

                if (value > '~') {
                    utf8 = true;
                }
            }

            setEncodingIndex(utf8 ? 1 : 2);
            contentType = binary ? "application/octet-stream" : "text/plain";
        }

        // With dataStale true, materialize returns early, so the owner cannot overwrite these
        // bytes later.
        dataStale = true;
    }

    public byte[] getContent() {
        return getBytes();
    }

    public byte[] getBytes() {
        materialize(false);
        return data;
    }

    /**
     * Transfers content from the owner only when dataStale is false and an owner is set. It then
     * marks the data stale, fills an empty charset from the owner's default, drops the owner and
     * records offset 0 and the new data length, so a second call does nothing.
     */
    private void materialize(boolean sticky) {
        if (dataStale || owner == null) {
            return;
        }
        owner.transferPart(this, sticky);
        dataStale = true;

        if (ByteUtil.isNullOrEmpty(charset)) {
            charset = owner.getDefaultCharset();
        }

        owner = null;
        startOffset = 0;
        dataLength = data.length;
    }

    /**
     * While dataStale is true, the size comes from the first available source: the stream's
     * available() count (0 on error), the file length cast to int, the data length, then
     * dataLength. Otherwise dataLength is returned as an int.
     */
    public int getSize() {
        if (dataStale) {
            if (inputStream != null) {
                try {
                    return inputStream.available();
                } catch (Exception ex) {
                    return 0;
                }
            }

            if (filePath.length() > 0) {
                return (int) (new File(filePath)).length();
            }

            if (data != null && data.length > 0) {
                return data.length;
            }

            if (dataLength > 0L) {
                return (int) dataLength;
            }

            return 0;
        }

        return (int) dataLength;
    }

    /**
     * Unlike setInputStreamAndType, this leaves the encoding unchanged.
     */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Defaults to base64 only when no encoding was chosen earlier.
     */
    public void setInputStreamAndType(InputStream inputStream) {
        this.inputStream = inputStream;

        if (encoding.length() == 0) {
            setEncodingIndex(2);
        }
    }

    /**
     * Keeps the stream, then writes the whole content from getBytes, which may first pull it from
     * the owner. An IOException is rethrown as a ProtocolException with code 304.
     */
    public void writeTo(OutputStream outputStream) throws ProtocolException {
        this.outputStream = outputStream;

        try {
            byte[] content = getBytes();
            outputStream.write(content);
        } catch (IOException ex) {
            throw new ProtocolException(304, "Cannot write to file: " + ProtocolException.describe(ex));
        }
    }

    /**
     * Parameters come in a fixed order: boundary, name, then the stored others, joined with "; ".
     * The boundary is quoted unless the owner asks otherwise, and the name is always quoted, so
     * boundary b1 and name x give boundary="b1"; name="x".
     */
    protected String buildContentTypeParams() {
        StringBuffer sbOut = new StringBuffer();

        if (boundary.length() > 0) {
            if (owner != null && owner.isDontQuoteBoundary()) {
                sbOut.append("boundary=" + boundary);
            } else {
                sbOut.append("boundary=\"" + boundary + "\"");
            }
        }

        if (name.length() > 0) {
            if (sbOut.length() > 0) {
                sbOut.append("; ");
            }

            sbOut.append("name=\"" + name + "\"");
        }

        if (contentTypeParams.length() > 0) {
            if (sbOut.length() > 0) {
                sbOut.append("; ");
            }

            sbOut.append(contentTypeParams);
        }

        return sbOut.toString();
    }

    /**
     * Same pattern for the disposition: quoted name, then quoted filename, then the other stored
     * parameters.
     */
    protected String buildDispositionParams() {
        String name = this.name;
        String fileName = this.fileName;
        StringBuffer sbOut = new StringBuffer();

        if (name.length() > 0) {
            sbOut.append("name=\"" + name + "\"");
        }

        if (fileName.length() > 0) {
            if (sbOut.length() > 0) {
                sbOut.append("; ");
            }

            sbOut.append("filename=\"" + fileName + "\"");
        }

        if (dispositionParams.length() > 0) {
            if (sbOut.length() > 0) {
                sbOut.append("; ");
            }

            sbOut.append(dispositionParams);
        }

        return sbOut.toString();
    }

    /**
     * Emits Content-Id, Content-Disposition, Content-Type and Content-Transfer-Encoding in that
     * order, each only when its base value is non-empty, so parameters alone produce no header.
     * Entries in extraHeaders are appended after these.
     */
    protected void buildHeaders() {
        headers.clear();
        String contentId = getContentId();

        if (contentId.length() > 0) {
            headers.addElement(new NamedValue("Content-Id", contentId));
        }

        String contentDisposition = getContentDisposition();

        if (contentDisposition.length() > 0) {
            String dispositionParams = getDispositionHeader();

            if (dispositionParams.length() > 0) {
                contentDisposition = contentDisposition + "; " + dispositionParams;
            }

            headers.addElement(new NamedValue("Content-Disposition", contentDisposition));
        }

        String contentType = getContentType();

        if (contentType.length() > 0) {
            String contentTypeParams = getContentTypeHeader();

            if (contentTypeParams.length() > 0) {
                contentType = contentType + "; " + contentTypeParams;
            }

            headers.addElement(new NamedValue("Content-Type", contentType));
        }

        String encoding = getEncoding();

        if (encoding.length() > 0) {
            headers.addElement(new NamedValue("Content-Transfer-Encoding", encoding));
        }

        for (int i = 0; i < extraHeaders.size(); i++) {
            NamedValue nvHeader = (NamedValue) extraHeaders.elementAt(i);
            headers.addElement(nvHeader);
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Returns the stored charset. Only when it is empty and the part is modified does it load the
     * content and return a charset detected from the bytes, and that result is not stored.
     */
    public String getTextContent() {
        if ((ByteUtil.isNullOrEmpty(charset) && isModified())) {
            byte[] content = getBytes();

            if (content != null && content.length > 0) {
                return ByteUtil.detectCharset(content);
            }
        }

        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Uses the text after the last '.', or the whole name when there is no dot, as the key without
     * lower-casing it; null or empty input returns null.
     */
    public static String[] lookupMimeType(String fileName) {
        if (ByteUtil.isNullOrEmpty(fileName)) {
            return null;
        }

        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        return (String[]) MapUtil.get(MIME_TYPES, extension);
    }

    /**
     * Stores the name and, only when no content type is set and the name has a dot, looks up the
     * lower-cased extension. A hit sets type and encoding from the table, a null result sets
     * application/octet-stream, and an exception leaves the type unset. dispositionParams is
     * cleared in every case.
     */
    private void applyFileName(String fileName) {
        this.fileName = fileName;
        int extensionIndex = fileName.lastIndexOf('.');

        if (contentType.length() == 0 && extensionIndex > -1) {
            try {
                String extension = fileName.substring(extensionIndex + 1).toLowerCase();
                String[] typeInfo = (String[]) MapUtil.get(MIME_TYPES, extension);

                if (typeInfo != null) {
                    setContentType(typeInfo[0]);
                    setEncoding(typeInfo[1]);
                } else {
                    setContentType("application/octet-stream");
                }
            } catch (Exception ex) {
            }
        }

        dispositionParams = "";
    }

    /**
     * Sets body, a field separate from data, so getBytes and getContent do not return it.
     */
    public MimePart(byte[] body, String contentType) {
        setBody(body);
        setContentType(contentType);
    }

    /**
     * setFilePath runs first, and its guess from the extension fills contentType, which
     * setContentType then replaces.
     */
    public MimePart(String filePath, String contentType) {
        setFilePath(filePath);
        setContentType(contentType);
    }

    public byte[] getBody() {
        return (body);
    }

    /**
     * Stores the given array reference itself.
     */
    public void setBody(byte[] body) {
        setModified(true);
        this.body = body;
    }

    public String getFilePath() {
        return (filePath);
    }

    /**
     * Sets the file path and sets the file name from it.
     */
    public void setFilePath(String filePath) {
        // Unlike setFile, this leaves data and encoding alone; the file name goes through
        // setFileName, so quotes are stripped and a type may be guessed.
        setModified(true);
        this.filePath = filePath;
        setFileName((new File(filePath)).getName());
    }

    /**
     * Sets the file path without changing the file name
     */
    public void setRawFilePath(String filePath) {
        setModified(true);
        this.filePath = filePath;
    }

    public void setDescription(String description) {
        setModified(true);
        this.description = description;
    }

    public void setOutputStream(OutputStream os) {
        outputStream = os;
    }

    /**
     * @return the charset
     */
    @Override
    public String getCharset() {
        return (charset);
    }

    /**
     * @return the contentLocation
     */
    public String getContentLocation() {
        return (contentLocation);
    }

    /**
     * @param contentLocation the contentLocation to set
     */
    public void setContentLocation(String contentLocation) {
        setModified(true);
        this.contentLocation = contentLocation;
    }

    /**
     * @return the number of parts
     */
    public int getPartCount() {
        return (parts.size());
    }

    /**
     * @param partCount the number of parts to set
     */
    public void setPartCount(int partCount) {
        // Growing appends new NamedValue2 entries and shrinking truncates with Vector.setSize. A
        // negative count makes setSize throw. partIndex is not adjusted and can end up past the
        // end.
        setModified(true);
        if (partCount > parts.size()) {
            int temp = parts.size();
            for (int i = temp; i < partCount; i++) {
                NamedValue2 namedValue = new NamedValue2();
                parts.add(namedValue);
            }
        } else if (partCount < parts.size()) {
            parts.setSize(partCount);
        }
    }

    /**
     * Gets the index of the part currently operated on.
     * 
     * @return the partIndex
     */
    public int getPartIndex() {
        return (partIndex);
    }

    /**
     * No range check here; the current-part accessors throw when the index is outside 0 to
     * getPartCount()-1.
     */
    public void setPartIndex(int partIndex) {
        this.partIndex = partIndex;
    }

    public String getCurrentName() {
        return (((NamedValue2) parts.get(partIndex)).getName());
    }

    public void setCurrentName(String name) {
        // Marks the part modified before the lookup, so the flag is set even when the index is out
        // of range and the call throws.
        setModified(true);
        ((NamedValue2) parts.get(partIndex)).setName(name);
    }

    public String getCurrentValue() {
        return (((NamedValue2) parts.get(partIndex)).getValue());
    }

    public void setCurrentValue(String value) {
        setModified(true);
        ((NamedValue2) parts.get(partIndex)).setValue(value);
    }

    public String getSubject() {
        return (subject);
    }

    public void setSubject(String subject) {
        setModified(true);
        this.subject = subject;
    }

    /**
     * @return the comment
     */
    public String getComment() {
        return (comment);
    }

    /**
     * @param comment the comment to set
     */
    public void setComment(String comment) {
        setModified(true);
        this.comment = comment;
    }

    /**
     * Appends without moving partIndex.
     */
    public void addPart(NamedValue2 namedValue) {
        setModified(true);
        parts.add(namedValue);
    }

    /**
     * Returns the live list, so changes made through it do not set modified.
     */
    public Vector getParts() {
        return (parts);
    }

    public boolean isFinalized() {
        return (finalized);
    }

    public void setFinalized(boolean finalized) {
        this.finalized = finalized;
    }
}
