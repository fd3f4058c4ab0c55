/*
 * Holds the English message texts used by the remoting server as constants, a translation table
 * keyed by those exact texts, and a helper that renders a throwable and its cause chain as text.
 * The single INSTANCE is built during class initialization and is the Translator that format and
 * formatException pass to MessageFormatter. translate swaps a message for its table entry only
 * when the requested language is MessageFormatter.japaneseLanguage; for any other language the
 * English text passes through. getStackTraceText walks the cause chain recursively, shortening
 * frames shared with the enclosing trace and stopping at cycles.
 */
package JalraTor;

import java.util.Collections;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The constants serve both as message templates and as lookup keys, so a caller should pass the
 * constant itself for translate to find an entry. The {0}, {1} markers are positions for the args
 * passed to format and formatException.
 */
public class ErrorMessages3 implements Translator {
    /**
     * Each text is also a key in messageTranslations; editing a constant's text changes its key
     * along with it, because the constructor registers entries through the constants.
     */
    public static final String READ_BYTES_FAILED = "Cannot read bytes from the stream.";
    public static final String WRITE_BYTES_FAILED = "Cannot write bytes to the stream.";
    public static final String REQUEST_TIMED_OUT = "The request operation timed out.";
    public static final String OPERATION_NOT_SUPPORTED = "This operation is not supported.";
    public static final String QUERY_NOT_SUPPORTED = "This query is not supported: '{0}'";
    public static final String PROTOCOL_NOT_SUPPORTED = "The {0} protocol is not supported in this version of {1}.";
    public static final String LOG_WRITE_FAILED = "The remoting server can't write to the log file at '{0}'. Error: {1}.";
    
    public static final String EMPTY_CONNECTION_STRING = "The connection string cannot be empty.";
    public static final String DATABASE_CONNECTION_STRING = "The database [{0}] connection string is {1}.";
    public static final String CONNECTION_TEST_OK = "Connection test successful.";

    public static final String SERVER_RUNNING_ON_PORT = "{0} running on port {1}.";
    public static final String SERVER_STARTING = "{0} remoting server is starting.";
    public static final String LOCAL_PORT = "Local port: {0}.";
    public static final String ERROR_PREFIX = "Error: {0}";
    public static final String DAEMON_START_FAILED = "The remoting daemon cannot be started.";

    /**
     * Help texts for the command-line options; INACTIVITY_TIMEOUT_HELP and BUILD_NUMBER_HELP have
     * no table entry.
     */
    public static final String HELP_EXIT = "Display this help and exit.";
    public static final String DATABASE_OPTION_HELP = "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.";
    public static final String USER_OPTION_HELP = "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.";
    public static final String PASSWORD_OPTION_HELP = "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.";
    public static final String CONNECTION_STRING_OPTION_HELP = "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.";
    public static final String PORT_OPTION_HELP = "The port number to use to listen for TCP/IP connections. The default is 3306.";
    public static final String MAX_CONNECTIONS_HELP = "The maximum number of allowed TCP/IP connections. The default value is 25 connections.";
    public static final String SESSION_TIMEOUT_HELP = "The session timeout time in seconds. The default is 20.";
    public static final String INACTIVITY_TIMEOUT_HELP = "The client inactivity timeout time in seconds. The default is 7200.";
    public static final String CONFIG_PATH_HELP = "The path of the configuration file for the daemon.";
    public static final String PROTOCOL_OPTION_HELP = "The protocol used for remoting. The options are MYSQL or TDS. The default value is MYSQL.";
    public static final String LOG_PATH_HELP = "The path of the logfile.";
    public static final String VERBOSITY_HELP = "The verbosity of the log. The options are 1 (errors only) or 2 (informational). The default is 1.";
    public static final String TEST_DATABASE_HELP = "The database to test the connection with. If this property is not specified, the default database is used.";
    
    public static final String NODE_ID_HELP = "Displays the NodeId of this machine.";
    public static final String BUILD_NUMBER_HELP = "Displays the build number of this JDBC driver.";
    public static final String DRIVER_VERSION_HELP = "Displays the version of the driver.";
    public static final String LICENSE_HELP = "Installs the license on this machine. This option will prompt you for the type of license and other details.";
    public static final String INSTALL_SERVICE_HELP = "Install remoting service.";
    public static final String UNINSTALL_SERVICE_HELP = "Uninstall remoting service.";

    /**
     * Of the log templates here, SYSTEM_QUERY_SUCCESS_LOG and SYSTEM_QUERY_FAILED_LOG have no
     * table entry.
     */
    public static final String INCOMING_CONNECTION_LOG = "Incoming connection request from {0}:{1}.";
    public static final String USER_CONNECTED_LOG = "User {0} connected from {1}:{2}.";
    public static final String DSN_NOT_FOUND = "The DSN '{0}' does not exist.";
    public static final String STATEMENT_SUCCESS_LOG = "The {0} was successful: {1} affected results ({2} ms).";
    public static final String STATEMENT_FAILED_LOG = "The {0} failed. Error: {1}.";
    public static final String SYSTEM_QUERY_SUCCESS_LOG = "The system query {0} was successful: {1} affected results ({2} ms).";
    public static final String SYSTEM_QUERY_FAILED_LOG = "The system query {0} failed. Error: {1}.";
    
    public static final String QUERY_FAILED = "The query failed: '{0}'.";
    public static final String DATABASE_NOT_FOUND = "The database '{0}' doesn't exist.";
    public static final String CATALOG_REQUIRED = "Please specify a valid catalog in the query.";
    public static final String INVALID_OPERATION = "Invalid operation.";
    public static final String DATABASE_SELECTED = "Selected database '{0}'.";
    public static final String NO_DATABASE_SELECTED = "No selected database.";
    public static final String ACCESS_DENIED = "Access denied for user '{0}'@'{1}'. {2}";
    public static final String USER_NO_PERMISSION = "The user {0} does not have the permission for {1}";
    public static final String INVALID_PARAMETER_VALUE = "The '{0}' value for parameter {1} in function '{2}' is invalid.";
    public static final String MULTI_DATABASE_QUERY_UNSUPPORTED = "The Query on multiple databases is not supported.";
    public static final String INVALID_CONNECTION = "Invalid connection. The current connection could be disconnected or not be available.{0},{1}";
    public static final String SYSTEM_TABLE_FILTER_REQUIRED = "Insufficient filtering condition in WHERE clause for system table '{0}'";
    
    //request schedule 
    public static final String ENQUEUE_TRACE = "Enqueue {0},ts={1}(ms),total={2},used={3},len={4}.";
    /**
     * Trace templates for the incoming-packet scheduler; the ts, wait, cost and lifecycle values
     * are labelled in milliseconds.
     */
    public static final String SCHEDULE_PACKET_TRACE = "Schedule incoming packet,ts={0}(ms),wait={1}(ms),cost={2}(ms),n={3}.";
    public static final String SCHEDULE_FAILED_TRACE = "Failed attempt to schedule incoming packet,ts={0}(ms),wait={1}(ms),n={2}.";
    public static final String SCHEDULE_THREAD_EXIT_TRACE = "Thread to schedule {0} exited,ts={1}(ms),lifecycle={2}(ms),total={3},used={4},n={5}";
    public static final String SCHEDULE_THREAD_CREATE_TRACE = "Create thread to schedule incoming packet,ts={0}(ms),total={1},used={2},n={3}";
    public static final String SCHEDULE_FATAL_TRACE = "Fatal exception to schedule incoming packet,ts={0}(ms),n={1},{2}";
    public static final String SMP_THREADS_REQUIRED = "Require more threads to schedule SMP packet,max={0},used={1},n={2}. Please set an appropriate value for \"MaxSmpThreadNum\".";
    public static final String CLOUD_METADATA_LIMIT = "This application is unable to connect to CData Connect Cloud due to a large number of metadata requests. Please reach out to support@vendor.example for help resolving this issue.";
    
    /**
     * Runs when the static INSTANCE is initialized. Being protected, it can otherwise be called
     * only from subclasses or this package.
     */
    protected ErrorMessages3() {
    	// The field's = null initializer runs before this body, so this assignment is the one that
    	// takes effect even though the field is declared further down. Hashtable rejects null keys
    	// and values; every put here uses constants or literals, so none are null.
    	this.messageTranslations = new Hashtable<String, String>();
    	
    	// Most entries map a text to itself or to reworded English. If a key were put twice, only
    	// the later value would remain.
    	this.messageTranslations.put(READ_BYTES_FAILED, READ_BYTES_FAILED);
    	this.messageTranslations.put(WRITE_BYTES_FAILED, WRITE_BYTES_FAILED);
    	this.messageTranslations.put(REQUEST_TIMED_OUT, "The request operation is timeout.");
    	this.messageTranslations.put(OPERATION_NOT_SUPPORTED, "The operation is not supported.");
    	this.messageTranslations.put(QUERY_NOT_SUPPORTED, QUERY_NOT_SUPPORTED);
    	this.messageTranslations.put(PROTOCOL_NOT_SUPPORTED, PROTOCOL_NOT_SUPPORTED);
    	this.messageTranslations.put(LOG_WRITE_FAILED, LOG_WRITE_FAILED);
    	this.messageTranslations.put(EMPTY_CONNECTION_STRING, EMPTY_CONNECTION_STRING);
        this.messageTranslations.put(DATABASE_CONNECTION_STRING, DATABASE_CONNECTION_STRING);
        this.messageTranslations.put(CONNECTION_TEST_OK, "Test connection successful.");
        
        this.messageTranslations.put(SERVER_RUNNING_ON_PORT, "{0} remoting server starts.");
        this.messageTranslations.put(SERVER_STARTING, SERVER_STARTING);
        this.messageTranslations.put(LOCAL_PORT, LOCAL_PORT);
        this.messageTranslations.put(ERROR_PREFIX, ERROR_PREFIX);
        this.messageTranslations.put(DAEMON_START_FAILED, "The remoting daemon could not be started.");
        
        this.messageTranslations.put(HELP_EXIT, HELP_EXIT);
        this.messageTranslations.put(DATABASE_OPTION_HELP, DATABASE_OPTION_HELP);
        this.messageTranslations.put(USER_OPTION_HELP, USER_OPTION_HELP);
        this.messageTranslations.put(PASSWORD_OPTION_HELP, PASSWORD_OPTION_HELP);
        this.messageTranslations.put(CONNECTION_STRING_OPTION_HELP, CONNECTION_STRING_OPTION_HELP);
        this.messageTranslations.put(PORT_OPTION_HELP, PORT_OPTION_HELP);
        this.messageTranslations.put(MAX_CONNECTIONS_HELP, MAX_CONNECTIONS_HELP);
        this.messageTranslations.put(SESSION_TIMEOUT_HELP, SESSION_TIMEOUT_HELP);
        this.messageTranslations.put(CONFIG_PATH_HELP, "The path of configuration file for the daemon.");
        this.messageTranslations.put(PROTOCOL_OPTION_HELP, "The protocol used for remoting. The options are: MYSQL or TDS. The default value is MYSQL.");
        this.messageTranslations.put(LOG_PATH_HELP, "The path of the logfile.");
        this.messageTranslations.put(VERBOSITY_HELP, "The verbosity of the log. The options are 1 (errors only), 2 (informational). The default is 1.");
        this.messageTranslations.put(TEST_DATABASE_HELP, TEST_DATABASE_HELP);
        
        this.messageTranslations.put(NODE_ID_HELP, NODE_ID_HELP);
        this.messageTranslations.put(DRIVER_VERSION_HELP, "Displays the version of the driver.");
        this.messageTranslations.put(LICENSE_HELP, "Installs the license on this machine. This option will prompt you for the type of license and other details.");
        this.messageTranslations.put(INSTALL_SERVICE_HELP, "Install remoting service.");
        this.messageTranslations.put(UNINSTALL_SERVICE_HELP, "Uninstall remoting service.");
        
        this.messageTranslations.put(INCOMING_CONNECTION_LOG, "Incoming connection request from: {0}:{1}.");
        this.messageTranslations.put(USER_CONNECTED_LOG, "User {0} connected from {1}:{2}.");
        this.messageTranslations.put(QUERY_FAILED, "The query fails, the reason is '{0}'.");
        this.messageTranslations.put(STATEMENT_SUCCESS_LOG, "The {0} was successful: {1} affected results ({2} ms).");
        this.messageTranslations.put(STATEMENT_FAILED_LOG, "The {0} failed. Error: {1}.");
        
        this.messageTranslations.put(DSN_NOT_FOUND, "The DSN '{0}' does not exist.");
        this.messageTranslations.put(DATABASE_NOT_FOUND, "The database '{0}' doesn't exist.");
        this.messageTranslations.put(INVALID_OPERATION, "Invalid operation.");
        this.messageTranslations.put(DATABASE_SELECTED, "Selected database '{0}'.");
        // The one entry whose value is Japanese text; it keeps all three argument positions.
        this.messageTranslations.put(ACCESS_DENIED, "ユーザー'{0}'@'{1}'.{2}に対して、アクセスが却下されました。");
        this.messageTranslations.put(USER_NO_PERMISSION, USER_NO_PERMISSION);
        this.messageTranslations.put(INVALID_PARAMETER_VALUE, INVALID_PARAMETER_VALUE);
        this.messageTranslations.put(MULTI_DATABASE_QUERY_UNSUPPORTED, MULTI_DATABASE_QUERY_UNSUPPORTED);
        
        this.messageTranslations.put(ENQUEUE_TRACE, ENQUEUE_TRACE);
        this.messageTranslations.put(SCHEDULE_PACKET_TRACE, SCHEDULE_PACKET_TRACE);
        this.messageTranslations.put(SCHEDULE_FAILED_TRACE, SCHEDULE_FAILED_TRACE);
        this.messageTranslations.put(SCHEDULE_THREAD_CREATE_TRACE, SCHEDULE_THREAD_CREATE_TRACE);
        this.messageTranslations.put(SCHEDULE_THREAD_EXIT_TRACE, SCHEDULE_THREAD_EXIT_TRACE);
        this.messageTranslations.put(SCHEDULE_FATAL_TRACE, SCHEDULE_FATAL_TRACE);
        this.messageTranslations.put(INVALID_CONNECTION, INVALID_CONNECTION);
		
        this.messageTranslations.put(NO_DATABASE_SELECTED, NO_DATABASE_SELECTED);
        this.messageTranslations.put(CLOUD_METADATA_LIMIT, CLOUD_METADATA_LIMIT);
        this.messageTranslations.put(SYSTEM_TABLE_FILTER_REQUIRED, SYSTEM_TABLE_FILTER_REQUIRED);
        this.messageTranslations.put(SMP_THREADS_REQUIRED, SMP_THREADS_REQUIRED);
        this.messageTranslations.put(CATALOG_REQUIRED, CATALOG_REQUIRED);
    }

    /**
     * Prefix for each cause line, matching the Caused by: form of the standard stack trace
     * printout.
     */
    private static final String CAUSED_BY_PREFIX = "Caused by: ";
    /**
     * Statics initialize in textual order, and the message constants the constructor reads are
     * compile-time constants, so they are ready before this instance is built.
     */
    public static ErrorMessages3 INSTANCE = new ErrorMessages3();
    private Hashtable<String, String> messageTranslations = null;
    
    /**
     * language must be non-null, since equals is called on it; any language other than the
     * Japanese one returns message unchanged.
     */
    @Override
    public String translate(String language, String message) {
    	String result = message;
    	if(language.equals(MessageFormatter.japaneseLanguage)) {
    		// Messages with no entry, such as the help and system-query texts named above, give
    		// null here.
    		String translated = this.messageTranslations.get(message);
			// The lookup result replaces message only when StringUtils3.isEmpty does not report it
			// as empty.
			if(!StringUtils3.isEmpty(translated))
				result = translated;
    	}
    	return result;
    }
    
    /**
     * Pass one of the constants as message so that the translation lookup can match it.
     */
    public static String format(String message, Object ... args) {
        return MessageFormatter.localize(INSTANCE, message, args);
    }
    
    /**
     * Builds the exception but does not throw it; callers must throw the returned
     * ConnectorException themselves.
     */
    public static ConnectorException formatException(String number, String message, Object ... args) {
        return MessageFormatter.createError(INSTANCE, number, message, args);
    }

    /**
     * Unlike printStackTrace, the first line is only the message, without the exception class
     * name, and suppressed exceptions are not listed. A null message prints as the text null.
     */
    public static String getStackTraceText(final Throwable e) {
        final StringBuilder builder = new StringBuilder();
        appendTrace(builder, e);
        return builder.toString();
    }

    private static void appendTrace(final StringBuilder builder, Throwable throwable) {
        // Print the first throwable's message and stackTrace
        builder.append(throwable.getMessage()).append(StringUtils3.NEWLINE);
        // An identity set, so two distinct throwables that compare equal are both printed; only a
        // repeat of the same object counts as a cycle.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        seen.add(throwable);

        // Print our stack trace
        StackTraceElement[] trace = throwable.getStackTrace();
        // A null trace is treated as empty so that the frame loop and the length arithmetic in
        // appendCausedBy still work.
        if(null == trace)
            trace = new StackTraceElement[0];

        for (StackTraceElement traceElement : trace)
            builder.append("\tat " + traceElement).append(StringUtils3.NEWLINE);

        // Print cause, if any
        Throwable ourCause = throwable.getCause();
        // The top throwable's full trace is passed as the enclosing trace, so frames the cause
        // shares with it can be shortened.
        if (ourCause != null)
            appendCausedBy(builder, ourCause, CAUSED_BY_PREFIX, trace, seen);
    }

    /**
     * Prints one link of the cause chain and then recurses on its cause, so recursion depth grows
     * with chain length. enclosingTrace is the trace of the throwable that this one is the cause
     * of.
     */
    private static void appendCausedBy(final StringBuilder builder, Throwable throwable, final String prefix, final StackTraceElement[] enclosingTrace, final Set<Throwable> seen) {
        // A throwable already printed ends the chain with a CIRCULAR REFERENCE marker instead of
        // recursing forever.
        if (seen.contains(throwable)) {
            builder.append("\t[CIRCULAR REFERENCE:" + throwable.getMessage() + "]").append(StringUtils3.NEWLINE);
        } else {
            seen.add(throwable);
            // Compute number of frames in common between this and enclosing trace
            StackTraceElement[] currentTrace = throwable.getStackTrace();
            if(null == currentTrace)
                currentTrace = new StackTraceElement[0];

            // Walk both traces backwards from their last frame while the frames match; m ends at
            // the last frame unique to this throwable.
            int m = currentTrace.length - 1;
            int n = enclosingTrace.length - 1;

            while (m >= 0 && n >= 0 && currentTrace[m].equals(enclosingTrace[n])) {
                m--;
                n--;
            }

            // Example: with enclosing trace a,b,c,d and current trace x,y,c,d, c and d match and m
            // stops at 1. framesInCommon is then 4 - 1 - 1 = 2, so x and y are printed, followed
            // by ... 2 more. If the two traces are identical, m is -1 and no frame lines appear,
            // only the count.
            int framesInCommon = currentTrace.length - 1 - m;
            builder.append(prefix).append(throwable.getMessage()).append(StringUtils3.NEWLINE);

            for (int i = 0; i <= m; i++)
                builder.append("\tat " + currentTrace[i]).append(StringUtils3.NEWLINE);

            // An empty current trace leaves m at -1 and framesInCommon at 0, so only the Caused by
            // line is written.
            if (framesInCommon != 0)
                builder.append("\t... " + framesInCommon + " more").append(StringUtils3.NEWLINE);

            // Print cause, if any
            Throwable ourCause = throwable.getCause();
            // The current trace, not the enclosing one, becomes the reference for the next cause.
            if (ourCause != null)
                appendCausedBy(builder, ourCause, CAUSED_BY_PREFIX, currentTrace, seen);
        }
    }
}
