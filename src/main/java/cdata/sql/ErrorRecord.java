package cdata.sql;

import JalraTor.ConnectorException;
import JalraTor.DataFormatException;
import JalraTor.StringUtils3;

import java.util.HashMap;

/**
 * Error-record details implementation.
 */
public class ErrorRecord {
    /**
     * Specifies the absolute URI of the request, not including the fragment.
     */
    public static final String PRP_HTTP_URL = "http.url";

    /**
     * Specifies the HTTP request method.
     */
    public static final String PRP_HTTP_METHOD = "http.method";

    /**
     * Specifies the HTTP response status code.
     */
    public static final String PRP_HTTP_CODE = "http.status_code";

    /**
     * Specifies the server domain or address name.
     */
    public static final String PRP_TCP_SERVER = "tcp.address";

    /**
     * Specifies the server port number.
     */
    public static final String PRP_TCP_PORT = "tcp.port";

    /**
     * Specifies the server certificate of the underlying tls-connection.
     */
    public static final String PRP_SSL_SERVERCERT = "tls.server_certificate";

    /**
     * Specifies the source sql-text being reported against.
     */
    public static final String PRP_SQL_TEXT = "sql.text";

    /**
     * Format of logged stack-frames.
     */
    public static final String STACK_FRAME_FORMAT = "  at {0}.{1} ({2}:{3})";

    /**
     * Source of error.
     */
    private ErrorSource source;

    /**
     * Code (where relevant).
     */
    private int code;

    /**
     * Message (where relevant).
     */
    private String message;

    /**
     * Stack-frame for call source.
     */
    private String stackFrame;

    /**
     * Additional properties.
     */
    private HashMap<String,String> properties = new HashMap<String,String>();

    /**
     * Ctor.
     */
    public ErrorRecord(ErrorSource source,int code,String message,String stackFrame) {
        this.source = source;
        this.code = code;
        this.message = message;
        this.stackFrame = stackFrame;
    }

    /**
     * Ctor.
     */
    public ErrorRecord(ErrorSource source,int code,String message) {
        this.source = source;
        this.code = code;
        this.message = message;
        this.stackFrame = null;
    }

    /**
     * Formats a formal stack-frame.
     */
    public static String formatStackFrame(StackTraceElement stackFrame) {
        return(StringUtils3.format(STACK_FRAME_FORMAT,false,
                new Object[]{stackFrame.getClassName(),
                stackFrame.getMethodName(),
                stackFrame.getFileName(),
                stackFrame.getLineNumber()}
        ));
    }

    /**
     * Gets the current stack-frame. Caller-DEL is used to determine call-site.
     */
    public static String getCurrentStackFrame(int DEL) {
        // Two frames are added to skip getStackTrace itself and this method; DEL=1 then selects
        // the caller of the method that called here.
        int frameNum = DEL + 2;
        StackTraceElement[] stackFrames = Thread.currentThread().getStackTrace();
        // Returns null when the stack is too shallow to hold the requested frame.
        if (stackFrames.length <= frameNum) {
            return(null);
        }

        return(formatStackFrame(stackFrames[frameNum]));
    }

    /**
     * Ctor.
     */
    protected ErrorRecord() {
    }

    /**
     * Identifies the source of the error.
     */
    public ErrorSource source() {
        return(this.source);
    }

    /**
     * Identifies the code of the given error.
     */
    public int code() {
        return(this.code);
    }

    /**
     * Identifies the message.
     */
    public String message() {
        return(this.message);
    }

    /**
     * Identifies the stackFrame.
     */
    public String stackFrame() {
        return(this.stackFrame);
    }

    /**
     * Locates the specified property.
     */
    public String findProperty(String name) {
        // A key stored with a null value and an absent key both give null.
        if (this.properties.containsKey(name)) {
            return(this.properties.get(name));
        }

        return(null);
    }

    /**
     * List properties.
     */
    public Iterable<String> listProperties() {
        return(this.properties.keySet());
    }

    /**
     * Formats this error-record.
     */
    public void format(StringBuilder output,boolean stack) {
        output.append(source().toString());

        // A code of 0 counts as no code and is left out of the text.
        if (code != 0) {
            output.append(" [").append(code()).append("]");
        }

        output.append(" ").append(message());

        // The frame is put on its own line after the message.
        if (stackFrame != null) {
            output.append("\r\n").append(stackFrame());
        }

        if (stack) {
            for (String key:listProperties()) {
                String val = this.properties.get(key);
                // Values spanning several lines are encoded so each property stays on one line; if
                // encoding fails the raw value is written.
                if (val != null && (val.contains("\r") || val.contains("\n"))) {
                    try {
                        // Encoding failures are ignored on purpose and the raw value is kept.
                        val = "(encoded) " + StringUtils3.encode(val);
                    } catch (DataFormatException ex) {
                    }
                }

                output.append("\r\n").append("  ");
                output.append(key).append(": ").append(val);
            }
        }
    }

    /**
     * Transform exception-block to record.
     */
    public static ErrorRecord fromRSB(ConnectorException ex0) {
        String stackFrame = null;
        StackTraceElement[] callStr = ex0.getStackTrace();
        // The top frame of the wrapped exception is the one recorded, if any is present.
        if (callStr != null && callStr.length > 0) {
            stackFrame = formatStackFrame(callStr[0]);
        }

        int code = 0;
        try {
            // Codes that cannot be parsed are read as 0, which format() then leaves out.
            code = StringUtils3.parseInt(ex0.getCode(),0);
        } catch (Exception ex1) {
        }

        ErrorRecord output = new ErrorRecord(ErrorSource.RSB,code,StringUtils3.getErrorMessage(ex0),stackFrame);

        return(output);
    }

    /**
     * Builder.
     */
    public static class Builder {
        /**
         * Error-record.
         */
        private ErrorRecord record = new ErrorRecord();

        /**
         * Ctor.
         */
        public Builder() {
            // Taking the frame in the constructor with DEL=1 records the place where the builder
            // was created, not where build() is called.
            this.record.stackFrame = ErrorRecord.getCurrentStackFrame(1);
        }

        /**
         * Updates the source of the resulting error-record.
         */
        public Builder withSource(ErrorSource source) {
            this.record.source = source;
            return(this);
        }

        /**
         * Updates the code of the resulting error-record.
         */
        public Builder withCode(int code) {
            this.record.code = code;
            return(this);
        }

        /**
         * Updates the message of the resulting error-record.
         */
        public Builder withMessage(String message) {
            this.record.message = message;
            return(this);
        }

        /**
         * Defines the specified property within the resulting error-record.
         */
        public Builder withProperty(String key,String val) {
            this.record.properties.put(key,val);
            return(this);
        }

        /**
         * Builds the resulting error-record.
         */
        public ErrorRecord build() {
            // The same record object is returned on each call, so using the builder after build()
            // changes records already built.
            return(this.record);
        }
    }
}
