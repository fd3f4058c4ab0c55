package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A class for building up multi-part mime messages.
 */
public class MultiPartBody {
    private String contentType = MultiPartBody.FORM_DATA_TYPE;
    private String boundary = MultiPartBody.DEFAULT_BOUNDARY;
    private ArrayList<Part> parts = new ArrayList<Part>();

    /**
     * Parts must not contain this text, or readers would split the body in the wrong place.
     */
    public static final String DEFAULT_BOUNDARY = "####CData.IHttpService.Boundary.CData.IHttpService####";

    public static final String MIXED_TYPE = "multipart/mixed";
    public static final String FORM_DATA_TYPE = "multipart/form-data";
    public static final String OCTET_HEADER = "Content-Type: application/octet-stream";

    /**
     * Whether this body contains no parts.
     */
    public boolean isEmpty() {
        return parts.size() == 0;
    }

    public void setBoundary(String boundary) {
        this.boundary = boundary;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Add a part from an input stream
     */
    public Part addPart(InputStream stream) {
        Part part = new Part(stream);
        parts.add(part);
        return part;
    }

    /**
     * Add a part, as contents of the file at the given path
     */
    public Part addFilePart(String path) throws ConnectorException {
        try {
            return addPart(new FileInputStream(path));
        } catch (Exception ex) {
            throw new DataFormatException("Could not open file [" + path + "]: " + StringUtils3.errorMessage(ex));
        }
    }

    /**
     * Add a part from a byte array
     */
    public Part addPart(byte[] content) {
        return addPart(new ByteArrayInputStream(content));
    }

    /**
     * Add a part from a string.
     */
    public Part addStringPart(String text) {
        byte[] encoded;
        try {
            encoded = StringUtils3.toBytes(text, StringUtils3.DEFAULT_ENCODING);
        } catch (Exception ignored) {
            // If encoding fails the array is null and the stream constructor below will throw.
            encoded = null;
        }
        return addPart(new ByteArrayInputStream(encoded));
    }

    /**
     * Set the Content-Type and the body of the given request. Always returns null.
     */
    public String writeHeaders(HttpMessage request) throws ConnectorException {
        // The boundary is quoted because it may contain characters that are not allowed unquoted
        // in a header parameter.
        request.setContentType(this.contentType + "; boundary=" + MultiPartBody.quote(boundary));
        request.setBody(openStream());
        return null;
    }

    /**
     * @return An input stream producing the contents of this http body (everything after the headers).
     */
    public InputStream openStream() throws ConnectorException {
        if (parts.size() == 0)
            throw new DataFormatException("MultiPartMimeRequest must have at least one part, empty messages not allowed");
        // Two streams per part, header then content, plus one closing delimiter; e.g. 3 parts need
        // 7 streams.
        InputStream[] streams = new InputStream[parts.size() * 2 + 1];
        // The first delimiter has no leading CRLF; later ones begin with CRLF, which ends the
        // previous part's content.
        String firstDelimiter = "--" + boundary + "\r\n";
        String delimiter = "\r\n--" + boundary + "\r\n";
        // The closing delimiter has a trailing "--" and no CRLF after it.
        String closeDelimiter = "\r\n--" + boundary + "--";

        int index = 0;
        for (Part part : parts) {
            String prefix = (index == 0) ? firstDelimiter : delimiter;
            streams[index++] = new ByteArrayInputStream(part.toBytes(prefix));
            // The content stream is shared, not copied, so the body can be read only once per
            // part.
            streams[index++] = part.getContent();
        }
        streams[index] = new ByteArrayInputStream(StringUtils3.toBytes(closeDelimiter, StringUtils3.DEFAULT_ENCODING));
        return new ConcatInputStream(streams);
    }

    /**
     * Put quotes around a given string
     */
    public static String quote(String name) {

        int index = 0;
        // Fast path: scans for the first backslash or quote; when none is found no escaping is
        // needed.
        while (index < name.length() && name.charAt(index) != '\\' && name.charAt(index) != '"') {
            ++index;
        }
        // The name is fine
        if (index == name.length()) return "\"" + name + "\"";
        // The name contains characters which need escaping
        StringBuilder builder = new StringBuilder();
        builder.append('"');
        for (int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);
            if (c == '\\' || c == '"') builder.append('\\');
            builder.append(c);
        }
        builder.append('"');
        return builder.toString();
    }


    /**
     * Represents a single Part of the mime message, i.e. a Part of a multi-part, but not the
     * whole thing.
     */
    public static class Part {
        private ArrayList<String> headers = new ArrayList<String>();
        private InputStream content;

        /**
         * create a mime part from the given input stream
         */
        public Part(InputStream content) {
            this.content = content;
        }

        /**
         * Add a header to this part.
         */
        public Part addHeader(String header) {
            this.headers.add(header);
            return this;
        }

        /**
         * Add form-data file headers to this part. This adds two headers as follows:
         * <p/>
         * Content-Disposition: form-data; name="..."; filename="..."
         * Content-Type: application/octet-stream
         */
        public Part addFileHeaders(String name, String filename) {
            this.addHeader("Content-Disposition: form-data; name=" + MultiPartBody.quote(name) +
                    "; filename=" + MultiPartBody.quote(filename));
            return this.addHeader(MultiPartBody.OCTET_HEADER);
        }

        /**
         * Add a form-data style form field header to a part. This does not add the data
         * for the field.
         */
        public Part addFormField(String name) {
            return this.addHeader("Content-Disposition: form-data; name=" + MultiPartBody.quote(name));
        }

        /**
         * Add an attachment style header to a part. The attachment data is the main contents of the part.
         */
        public Part addAttachment(String filename) {
            return this.addHeader("Content-Disposition: attachment; filename=" + MultiPartBody.quote(filename));
        }

        public InputStream getContent() {
            return content;
        }

        /**
         * Given a boundary marker, produce an array of bytes to be placed at the start of the part.
         * The returned array will contain the boundary, all headers and a CRLF.
         */
        public byte[] toBytes(String boundary) {
            // Capacity is only a size hint, guessing 64 characters per header plus the final CRLF.
            int capacity = boundary.length() + headers.size() * 64 + 2;
            StringBuilder builder = new StringBuilder(capacity);
            builder.append(boundary);

            for (String header : headers)
                builder.append(header).append("\r\n");

            // append EOL marker
            builder.append("\r\n");

            try {
                return StringUtils3.toBytes(builder.toString(), StringUtils3.DEFAULT_ENCODING);
            } catch (Exception e) {
                // Returning null here would make the stream built from it fail later.
                return null;
            }
        }
    }
}
