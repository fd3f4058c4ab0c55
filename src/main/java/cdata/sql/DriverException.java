/*
 * Wraps driver errors as a ConnectorException that holds an ordered chain of ErrorRecords. A
 * constructor seeds the chain with one record. refine either appends to an existing
 * DriverException or wraps another ConnectorException, choosing an ErrorBehavior from its type.
 * The chain is stored oldest first and formatted newest first.
 */
package cdata.sql;

import JalraTor.AuthException;
import JalraTor.ConnectionException;
import JalraTor.ConnectorException;
import JalraTor.OAuthException;
import JalraTor.RetryableException;

import java.util.ArrayList;

/**
 * Driver exception carrying the full error-record chain.
 */
public class DriverException extends ConnectorException {
    /**
     * Errors.
     */
    private ArrayList<ErrorRecord> records = new ArrayList<ErrorRecord>();

    /**
     * Primary message.
     */
    private String primaryMessage;

    /**
     * If set, the error-behavior the application should apply.
     */
    private ErrorBehavior behavior = null;

    /**
     * Ctor.
     */
    public DriverException(ErrorRecord initial) {
        // The numeric code becomes the base exception's string code, so code 0 yields "0". The
        // primary message is stored separately and can later differ through setPrimaryMessage.
        super("" + initial.code(),initial.message());

        this.primaryMessage = initial.message();
        this.records.add(initial);
    }

    public DriverException(ErrorRecord.Builder builder) {
        this(builder.build());
    }

    /**
     * Ctor.
     */
    public DriverException(ErrorSource source,int code,String msg) {
        // Depth 1 makes getCurrentStackFrame pick stack index 3 (getStackTrace,
        // getCurrentStackFrame, this constructor, then its caller), so the caller's frame is
        // recorded.
        this(new ErrorRecord(source,code,msg,ErrorRecord.getCurrentStackFrame(1)));
    }

    /**
     * Ctor.
     */
    private DriverException(ErrorRecord initial,ConnectorException cause) {
        super(""+initial.code(),initial.message(),cause);
        this.primaryMessage = initial.message();
        this.records.add(initial);
    }

    /**
     * Gets the application-behavior associated with the given driver exception.
     */
    public ErrorBehavior getBehavior() {
        return(behavior);
    }

    /**
     * Updates the application-behavior associated with the given driver exception.
     */
    public DriverException setBehavior(ErrorBehavior behavior) {
        this.behavior = behavior;
        return(this);
    }

    /**
     * Gets the primary message.
     */
    public String getPrimaryMessage() {
        return(primaryMessage);
    }

    /**
     * Updates the primary message.
     */
    public void setPrimaryMessage(String description) {
        this.primaryMessage = description;
    }

    /**
     * List error records.
     */
    public Iterable<ErrorRecord> listRecords() {
        return(this.records);
    }

    /**
     * Gets the first, or innermost error.
     */
    public ErrorRecord first() {
        // Records are only appended, so the final element is the newest one. With a single record,
        // first() and last() return the same record.
        return(this.records.get(this.records.size()-1));
    }


    /**
     * Gets the last, or outermost error.
     */
    public ErrorRecord last() {
        // Index 0 holds the record passed to the constructor, which every constructor adds first.
        return(this.records.get(0));
    }

    /**
     * Adds the given record to the exception.
     */
    public static DriverException refine(DriverException ex0,ErrorRecord rec) {
        // Appends in place and returns the same instance, leaving behavior and primary message
        // unchanged.
        ex0.records.add(rec);
        return(ex0);
    }

    /**
     * Transform error.
     */
    public static DriverException refine(ConnectorException ex0,ErrorRecord rec) {
        if (ex0 instanceof DriverException) {
            return(refine((DriverException)ex0,rec));
        }

        // The wrapped exception becomes the seed record with source RSB and its code parsed from
        // getCode, falling back to 0. The caller's rec is appended after it.
        ErrorRecord fmt = ErrorRecord.fromRSB(ex0);

        DriverException output = new DriverException(fmt,ex0);
        output.records.add(rec);

        // The first matching check wins, so an exception passing several instanceof tests gets
        // only the earliest behavior. Any other type leaves behavior null.
        if (ex0 instanceof OAuthException) {
            output.setBehavior(new ErrorBehavior.RefreshOAuth());
        } else if (ex0 instanceof AuthException) {
            output.setBehavior(new ErrorBehavior.RefreshCredentialFile());
        } else if (ex0 instanceof RetryableException) {
            output.setBehavior(new ErrorBehavior.RefreshCredential());
        } else if (ex0 instanceof ConnectionException) {
            ConnectionException ecr = (ConnectionException)ex0;
            ErrorBehavior.Retry behavior = new ErrorBehavior.Retry();
            behavior.retryWaitTimeMs = ecr.getRetryWaitTimeMs();
            behavior.maximumRequests = ecr.getMaximumRequests();
            output.setBehavior(behavior);
        }

        return(output);
    }

    /**
     * Transform error, building the given record.
     */
    public static DriverException refine(ConnectorException ex0,ErrorRecord.Builder builder) {
        return(refine(ex0,builder.build()));
    }

    /**
     * Logs this error.
     */
    public void log(ILogger logger,ILogModule module) {
        if (logger == null || !logger.isEnabled(1,module)) {
            return;
        }

        logger.log(1,module,format(false));
    }

    /**
     * Formats this error.
     */
    public String format(boolean concise) {
        StringBuilder output = new StringBuilder();

        if (concise) {
            // Prints only the newest record without its properties, though its stack frame line
            // still appears when present.
            first().format(output,false);
            return(output.toString());
        }

         // Walks newest to oldest, joining with CRLF: records [A, B, C] format as C, B, A, each
         // with its properties.
         for (int l0 = records.size()-1;l0 >= 0;l0--) {
            if (l0 < records.size()-1) {
                output.append("\r\n");
            }

            ErrorRecord el = records.get(l0);
            el.format(output,true);
        }

        return(output.toString());
    }

    /**
     * Gets a string-representation of this object.
     */
    @Override
    public String toString() {
        return(format(true));
    }
}
